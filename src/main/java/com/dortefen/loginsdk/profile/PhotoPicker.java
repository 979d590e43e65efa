/*
 * Picks an image from the camera or gallery for callers that hold no Activity. startPickActivity
 * stores the result callback in a static field and starts PickActivity in a new task, passing the
 * crop settings and source type as extras. PickActivity copies those extras into its own
 * PhotoPicker, then either shows TakeAndSelectPicDialog to choose the source or uses the given
 * source directly. Once the runtime permissions are granted, CropImageActivity is started for
 * result, and PickActivity.onActivityResult passes that result to handleResult and finishes. Only
 * one callback is held at a time, since a new call overwrites the static field and onDestroy
 * clears it.
 */
package com.dortefen.loginsdk.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.dortefen.loginsdk.activity.account.CropImageActivity;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.permission.PermissionRationale;
import com.dortefen.loginsdk.permission.PermissionResultCallback;
import com.dortefen.loginsdk.permission.PermissionsManager;
import com.dortefen.loginsdk.views.TakeAndSelectPicDialog;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 选择图片的封装
 */
public class PhotoPicker {

    /**
     * Subdirectory created under the activity's external cache dir by ensureCacheDir.
     */
    private static final String CACHE_DIR_NAME = "profile";

    /**
     * PickActivity.onActivityResult passes a result to handleResult only for this code; for any
     * other code it still finishes.
     */
    private static final int REQUEST_CODE_CROP = 104;

    private boolean needCrop = false;

    /**
     * Default crop edge; setCropSize raises values below 120 to 120 before this is sent as
     * "crop-size".
     */
    private int cropSize = 400;

    /**
     * Set by ensureCacheDir on each start; clearCache returns at once while it is still null.
     */
    private File cacheDir;

    /**
     * Set by showPickDialog or startWithSourceType; handleResult skips the call when it is null.
     */
    private ResultCallback callback;

    /**
     * A weak reference does not keep the activity reachable, so getActivity can return null later,
     * and requestPermissions and startCrop then return without doing anything.
     */
    private WeakReference<FragmentActivity> activityRef;

    /**
     * Kept so that a repeated showPickDialog call returns while the dialog is showing, and so the
     * item listener can dismiss it.
     */
    private TakeAndSelectPicDialog picDialog;

    /**
     * CHECK_TYPE_GALLERY or CHECK_TYPE_CAMERA; it picks the permission set and is forwarded to
     * CropImageActivity as the "soucceType" extra.
     */
    private int sourceType;

    public interface ResultCallback {
        /**
         * uri is null when the result code is RESULT_OK but the EXTRA_OUTPUT extra is missing or
         * cannot be read, and for any code other than RESULT_OK or RESULT_CANCELED.
         */
        void onResult(@Nullable Uri uri);
    }

    private @interface CheckType {
    }

    public static final int CHECK_TYPE_GALLERY = 0;
    public static final int CHECK_TYPE_CAMERA = 1;
    /**
     * PickActivity shows the chooser dialog for this value and for any value other than 0 or 1.
     */
    public static final int CHECK_TYPE_NONE = -1;

    private void requestPermissions() {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        // Gallery (0) asks only for READ_EXTERNAL_STORAGE; camera (1), or any other value, asks
        // for CAMERA plus WRITE_EXTERNAL_STORAGE.
        String[] permissions =  ((sourceType == CHECK_TYPE_GALLERY) ? new String[]{Manifest.permission.READ_EXTERNAL_STORAGE} :
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        PermissionsManager.of(activity).request(permissions,

                new PermissionResultCallback() {

                    @Override
                    public void onAllGranted() {
                        // Runs only after every requested permission is granted; sourceType goes
                        // to startCrop as its requestCode argument.
                        startCrop(sourceType);
                    }

                    @Override
                    public void onDenied(boolean shouldShowRationale, String[] permissions) {
                        // On denial, with or without the rationale screen, the host activity
                        // finishes, so onActivityResult never runs and the callback is not
                        // invoked.
                        if (shouldShowRationale) {
                            PermissionRationale.showPermissionRationale(activity, permissions,

                                    new PermissionRationale.SettingsResultCallback() {

                                        @Override
                                        public void onResult(boolean allGranted) {
                                            // The activity can already be finishing by the time
                                            // the settings result arrives, so finish is not called
                                            // a second time.
                                            if (activity.isFinishing()) {
                                                return;
                                            }
                                            activity.finish();
                                        }
                                    });
                        } else {
                            if (activity.isFinishing()) {
                                return;
                            }
                            activity.finish();
                        }
                    }
                });
    }

    @Nullable
    private FragmentActivity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    /**
     * The result comes back to the host activity's onActivityResult under REQUEST_CODE_CROP;
     * aspectX and aspectY of 1 ask for a square crop of cropSize.
     */
    private void startCrop(int requestCode) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, CropImageActivity.class);
        intent.putExtra("need-crop", needCrop);
        intent.putExtra("soucceType", requestCode);
        intent.putExtra("circleCrop", false);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("crop-size", cropSize);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        activity.startActivityForResult(intent, REQUEST_CODE_CROP);
    }

    /**
     * <p>启动选择图片工具, 在非Activity中调用可以使用</p>
     *
     * @param needCrop 是否需要裁剪
     * @param callback 结果回调
     */
    public static void startPickActivity(boolean needCrop, int cropSize, @CheckType int sourceType, ResultCallback callback) {
        // Stored before the activity starts because PickActivity.startPicker reads it in onCreate;
        // a later call replaces it.
        PickActivity.pendingCallback = callback;
        try {
            Intent intent = new Intent(LoginSetting.appContext, PickActivity.class);
            // Needed because the activity is started from the application context rather than from
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(PickActivity.EXTRA_CHECK_TYPE, sourceType);
            intent.putExtra(PickActivity.EXTRA_NEED_CROP, needCrop);
            intent.putExtra(PickActivity.EXTRA_CROP_SIZE, cropSize);
            LoginSetting.appContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // If the start fails, the error is only logged and the callback is not invoked.
            LOGGER.d("PhotoPicker", "start PickActivity error", e);
        }
    }

    /**
     * Activity for start PhotoPicker, used in startPickActivity only.
     */
    @SuppressWarnings("JavaDoc")
    public static class PickActivity extends AppCompatActivity {

        /**
         * Static so the callback passes from startPickActivity to the new activity instance, which
         * has no other reference to the caller.
         */
        private static ResultCallback pendingCallback;
        private PhotoPicker picker = new PhotoPicker();
        private int checkType;
        private static final String EXTRA_NEED_CROP = "need-crop";
        private static final String EXTRA_CROP_SIZE = "crop-size";
        private static final String EXTRA_CHECK_TYPE = "check-type";

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // handleResult runs only for the crop request; the activity finishes for any result.
            if (requestCode == REQUEST_CODE_CROP) {
                picker.handleResult(resultCode, data);
            }
            finish();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                picker.setNeedCrop(getIntent().getBooleanExtra(EXTRA_NEED_CROP, false));
                // A missing extra falls back to 400; setCropSize then applies the 120 minimum.
                picker.setCropSize(getIntent().getIntExtra(EXTRA_CROP_SIZE, 400));
                // A missing type becomes CHECK_TYPE_NONE, which leads startPicker to show the
                // chooser dialog.
                checkType = getIntent().getIntExtra(EXTRA_CHECK_TYPE, CHECK_TYPE_NONE);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.d("PhotoPicker", "PickActivity read data error", e);
                finish();
                return;
            }

            startPicker();
        }

        @SuppressWarnings("NullableProblems")
        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Releases the static callback once this activity is gone, so a later start begins
            // with no callback stored.
            pendingCallback = null;
        }

        private void startPicker() {
            if (checkType == CHECK_TYPE_GALLERY || checkType == CHECK_TYPE_CAMERA) {
                picker.startWithSourceType(this, pendingCallback, checkType);
            }
            else {
                picker.showPickDialog(this, pendingCallback);
            }
        }
    }

    /**
     * Returns this so setter calls can be chained.
     */
    private PhotoPicker setNeedCrop(boolean flag) {
        needCrop = flag;
        return this;
    }

    private PhotoPicker setCropSize(int cropSize) {
        // For example 80 becomes 120, while 120 and 400 stay unchanged.
        this.cropSize = (cropSize > 120 ? cropSize : 120);
        return this;
    }

    /**
     * 启动选择图片工具
     *
     * @param activity {@link FragmentActivity}
     * @param callback 结果回调
     */
    private void showPickDialog(final FragmentActivity activity, final ResultCallback callback) {
        // The activity and callback are stored before the dialog opens, because the item listener
        // reaches them through requestPermissions and startCrop.
        this.activityRef = new WeakReference<>(activity);
        this.callback = callback;
        ensureCacheDir(activity);

        if (picDialog != null && picDialog.isShowing()) {
            // already in show mode, just return
            return;
        }

        picDialog = new TakeAndSelectPicDialog(activity, new TakeAndSelectPicDialog.ItemSelectListener() {
            @SuppressWarnings("WeakerAccess")
            @Override
            public void onItemSelected(TakeAndSelectPicDialog.ItemType itemType) {
                // Any item other than CAMERA maps to the gallery source.
                sourceType = (itemType == TakeAndSelectPicDialog.ItemType.CAMERA) ? CHECK_TYPE_CAMERA : CHECK_TYPE_GALLERY;
                requestPermissions();
                if (picDialog != null && picDialog.isShowing()) {
                    picDialog.dismiss();
                }
            }
        });
        picDialog.show();
    }

    /**
     * 启动选择图片工具
     *
     * @param activity {@link FragmentActivity}
     * @param callback 结果回调
     */
    private void startWithSourceType(final FragmentActivity activity, final ResultCallback callback, int sourceType) {
        this.activityRef = new WeakReference<>(activity);
        this.callback = callback;
        this.sourceType = sourceType;
        ensureCacheDir(activity);
        requestPermissions();
    }

    private void ensureCacheDir(Activity activity) {
        // The directory is recreated if missing, since mkdirs runs whenever it does not exist.
        cacheDir = new File(activity.getExternalCacheDir(), CACHE_DIR_NAME);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * Clean all cached images in the dir
     */
    @SuppressWarnings({"ResultOfMethodCallIgnored"})
    private void clearCache() {
        // Deletes only the direct entries of cacheDir, ignores each delete result, and logs any
        // exception without rethrowing it.
        if (cacheDir == null) {
            return;
        }

        try {
            File[] caches = cacheDir.listFiles();
            if (caches == null || caches.length <= 0) {
                return;
            }

            for (File file : caches) {
                LOGGER.log("Delete cached image:" + file.getAbsolutePath());
                file.delete();
            }
        } catch (Throwable th) {
            LOGGER.log("clean images failed, ignore exception", th);
        }
    }

    private void handleResult(int resultCode, Intent data) {
        // Cancelled results return without calling the callback, so a caller sees nothing when the
        // user backs out.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        Uri fileUri = null;
        if (resultCode == Activity.RESULT_OK) {
            try {
                fileUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (callback != null) {
            // Exceptions thrown by the caller's callback are logged here, so they do not propagate
            // into onActivityResult.
            try {
                callback.onResult(fileUri);
            } catch (Exception e) {
                LOGGER.log("handle onPhotoReturn failed", e);
            }
        }
    }
}

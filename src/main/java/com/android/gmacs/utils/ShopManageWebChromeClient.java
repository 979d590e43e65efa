/*
 * Serves a WebView page's file inputs by letting the user pick an image from the album or take a
 * photo, then handing the resulting Uri back to the WebView. A chooser request stores its callback
 * and shows a bottom dialog. Each choice checks permissions, then starts an activity or cancels
 * the request. The host activity must forward its onActivityResult and onRequestPermissionsResult
 * calls here so the flow can finish. Each pending callback is answered with a Uri or with null,
 * and the field holding it is then cleared.
 */
package com.android.gmacs.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.gmacs.R;
import com.android.gmacs.widget.GmacsDialog;

import java.io.File;

public class ShopManageWebChromeClient extends WebChromeClient {
    /**
     * Permission codes come back through onRequestPermissionsResult, and the chooser and camera
     * codes through onActivityResult.
     */
    public static final int PERMISSION_REQUEST_STORAGE = 2;
    public static final int PERMISSION_REQUEST_CAMERA = 3;
    public static final int REQUEST_CODE_CHOOSER = 101;
    public static final int REQUEST_CODE_CAMERA = 102;

    private Activity activity;
    /**
     * Single-Uri callback set by the openFileChooser overloads.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Array callback set by onShowFileChooser.
     */
    private ValueCallback<Uri[]> uploadCallbacks;
    /**
     * File Uri the camera app is told to write to; set in launchCamera and cleared once it has
     * been delivered.
     */
    private Uri cameraImageUri;

    /**
     * Views and builder are created on the first showChooserDialog call and reused afterwards.
     */
    private TextView albumView, cameraView, cancelView;
    private GmacsDialog.Builder dialogBuilder;

    /**
     * Keeps the activity used to start pickers, request permissions and show the dialog.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public ShopManageWebChromeClient(Activity activity) {
        this.activity = activity;
        disableFileUriExposure();
    }

    /**
     * Results other than RESULT_OK or RESULT_CANCELED are ignored. When both callbacks are set,
     * the array callback is preferred.
     */
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CHOOSER) {
                if (uploadCallbacks != null) {
                    handleMultiResult(intent);
                } else if (uploadCallback != null) {
                    handleSingleResult(intent);
                }
            } else if (requestCode == REQUEST_CODE_CAMERA) {
                // Asks the media scanner to index the new photo file so it shows up in gallery
                // apps.
                Intent scanner = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanner.setData(cameraImageUri);
                activity.sendBroadcast(scanner);
                if (uploadCallbacks != null) {
                    handleMultiResult(intent);
                } else if (uploadCallback != null) {
                    handleSingleResult(intent);
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            cancelCallbacks();
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array means nothing was decided, so nothing is launched or cancelled.
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case PERMISSION_REQUEST_STORAGE:
                // Only READ_EXTERNAL_STORAGE was requested under this code, so the first entry is
                // the whole answer.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchGallery();
                } else {
                    cancelCallbacks();
                    ToastUtil.showToast(R.string.permission_storage_read);
                }
                break;
            case PERMISSION_REQUEST_CAMERA:
                // All three permissions are checked again instead of reading grantResults, because
                // PermissionUtil may have requested only the subset that was denied, so
                // grantResults can hold fewer than three entries.
                int cameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
                int writeStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int readStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

                if (cameraPermission == PackageManager.PERMISSION_GRANTED &&
                        writeStoragePermission == PackageManager.PERMISSION_GRANTED && readStoragePermission == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    cancelCallbacks();
                    ToastUtil.showToast(R.string.permission_camera);
                }
                break;
        }
    }

    /**
     * Returning true tells the WebView that this client will call filePathCallback; the chooser
     * parameters are not used.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        uploadCallbacks = filePathCallback;
        showChooserDialog();
        return true;
    }

    /**
     * Each overload stores a single-Uri callback and shows the same dialog; the accept and capture
     * arguments are ignored.
     */
    public void openFileChooser(ValueCallback<Uri> valueCallback) {
        uploadCallback = valueCallback;
        showChooserDialog();
    }

    public void openFileChooser(ValueCallback callback, String accept) {
        uploadCallback = callback;
        showChooserDialog();
    }

    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
        uploadCallback = callback;
        showChooserDialog();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void disableFileUriExposure() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    /**
     * Prefers the intent's data Uri; with no intent, for example after a camera capture that
     * returns none, it falls back to cameraImageUri.
     */
    private void handleSingleResult(Intent intent) {
        Uri uri = null;
        if (intent != null) {
            uri = intent.getData();
        } else if (cameraImageUri != null) {
            uri = cameraImageUri;
            cameraImageUri = null;
        }
        if (uri != null) {
            uploadCallback.onReceiveValue(uri);
        } else if (cameraImageUri != null) {
            uploadCallback.onReceiveValue(cameraImageUri);
            cameraImageUri = null;
        } else {
            // With neither a picked Uri nor a camera file, the request is cancelled so the WebView
            // gets null.
            ToastUtil.showToast("确定选择图片了么？？？");
            cancelCallbacks();
        }
        uploadCallback = null;
    }

    /**
     * Same fallback order as handleSingleResult, but it wraps the single Uri in a one-element
     * array, e.g. a returned data string becomes new Uri[]{Uri.parse(dataString)}.
     */
    private void handleMultiResult(Intent intent) {
        Uri[] results = null;
        if (intent != null) {
            String dataString = intent.getDataString();
            if (!TextUtils.isEmpty(dataString)) {
                results = new Uri[]{Uri.parse(dataString)};
            } else if (cameraImageUri != null) {
                results = new Uri[]{cameraImageUri};
                cameraImageUri = null;
            }
        }

        // If there was no intent at all, this branch still delivers the camera file.
        if (results != null) {
            uploadCallbacks.onReceiveValue(results);
        } else if (cameraImageUri != null) {
            uploadCallbacks.onReceiveValue(new Uri[]{cameraImageUri});
            cameraImageUri = null;
        } else {
            ToastUtil.showToast("确定选择图片了么？？？");
            cancelCallbacks();
        }
        uploadCallbacks = null;
    }

    /**
     * Lets any app that can open images return one; the result arrives with REQUEST_CODE_CHOOSER.
     */
    private void launchGallery() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        activity.startActivityForResult(
                Intent.createChooser(i, "Image Chooser"),
                REQUEST_CODE_CHOOSER);
    }

    /**
     * Names the photo IMG_<current millis>.jpg under the public Pictures directory and stores its
     * file Uri before launching the camera, so the result handlers can fall back to it.
     */
    private void launchCamera() {
        //Defined the stored path of your photos.
        String DIRECTORY = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator;
        //Define the image file name.
        String NAME_FORMAT = "IMG_" + System.currentTimeMillis() + ".jpg";
        File mediaFile = new File(DIRECTORY + NAME_FORMAT);
        cameraImageUri = Uri.fromFile(mediaFile);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

        // Wrapped in a chooser so the user can pick which camera app to use; the result arrives
        // with REQUEST_CODE_CAMERA.
        activity.startActivityForResult(Intent.createChooser(cameraIntent, "Image Borwser"), REQUEST_CODE_CAMERA);
    }

    /**
     * Both fields are cleared here, so each callback is answered only once.
     */
    private void cancelCallbacks() {
        if (uploadCallbacks != null) {
            // Passing null tells the WebView that the selection ended without a file.
            uploadCallbacks.onReceiveValue(null);
            uploadCallbacks = null;
        }
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
            uploadCallback = null;
        }
    }

    /**
     * Builds the bottom dialog once, then shows it; touching outside does not close it, so the
     * request ends through one of the three buttons.
     */
    private void showChooserDialog() {
        if (dialogBuilder == null) {
            RelativeLayout linearLayout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.gmacs_shop_manage_select_photo_layout, null);
            cameraView = (TextView) linearLayout.findViewById(R.id.tv_select_camera);
            albumView = (TextView) linearLayout.findViewById(R.id.tv_select_photo_album);
            cancelView = (TextView) linearLayout.findViewById(R.id.tv_select_cancel);

            dialogBuilder = new GmacsDialog.Builder(activity, GmacsDialog.Builder.MODE_CUSTOM_VIEW).initDialog(linearLayout).setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            dialogBuilder.create().setWindowAnimations(R.style.popupwindow_anim).setCanceledOnTouchOutside(false);
        }
        // Listeners are set again on every call; they read only fields, so the result is the same
        // each time.
        albumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below Jelly Bean READ_EXTERNAL_STORAGE is not a separate permission, so the
                // gallery opens directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    launchGallery();
                } else {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        launchGallery();
                    } else {
                        // The answer comes back through onRequestPermissionsResult with
                        // PERMISSION_REQUEST_STORAGE.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
                    }
                }
                dialogBuilder.dismiss();
            }
        });

        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With all three permissions granted the callback runs right away; if some are
                // denied, the request result later arrives in onRequestPermissionsResult under
                // PERMISSION_REQUEST_CAMERA instead.
                PermissionUtil.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_CAMERA,
                        new PermissionUtil.PermissionCallBack() {
                            @Override
                            public void onCheckedPermission(boolean hasAllPermisson) {
                                if (hasAllPermisson) {
                                    // The photo is written to external storage, so the request is
                                    // cancelled when no SD card is present.
                                    if (!FileUtil.sdcardAvailable()) {
                                        cancelCallbacks();
                                        ToastUtil.showToast(R.string.sdcard_not_exist);
                                        return;
                                    }
                                    launchCamera();
                                } else {
                                    cancelCallbacks();
                                    ToastUtil.showToast(R.string.permission_camera);
                                }
                            }
                        });
                // Dismissed right away; the permission prompt or camera takes over the flow.
                dialogBuilder.dismiss();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCallbacks();
                dialogBuilder.dismiss();
            }
        });

        // Avoids calling show again on a dialog that is already visible.
        if (!dialogBuilder.isShowing()) {
            dialogBuilder.show();
        }
    }
}

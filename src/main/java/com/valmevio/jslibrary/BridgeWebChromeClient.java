/*
 * Replaces the WebView's file picker with a bottom sheet that offers the camera or the gallery. It
 * asks for the matching permission, launches the chosen activity and returns the picked URIs to
 * the page. onShowFileChooser stores the page's callback in uploadMessageAboveL and opens the
 * sheet. The sheet listener, the permission callbacks and onActivityResult each answer that
 * callback and then clear it. The host activity must forward its activity results here, or the
 * page never gets a file. Geolocation prompts are answered through an OK/Cancel dialog.
 */
package com.valmevio.jslibrary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.wb.college.permissionimpl.lib.handler.CollegePermission;
import com.wb.college.permissionimpl.lib.interfaces.PermissionCallBack;
import com.dortefen.mobile.base.misandroidjslibrary.R;

import java.io.File;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public class BridgeWebChromeClient extends WebChromeClient {
    protected BridgeWebView mWebView;
    /**
     * The camera and gallery launches share this one request code, so onActivityResult handles
     * both the same way.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 1002;
    private ValueCallback<Uri> uploadMessage;
    /**
     * Set by onShowFileChooser and reset to null after each answer; every path that answers it
     * expects it to be non-null.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * MIME types passed to the gallery intent. They are replaced only when the page supplies
     * accept types, so otherwise the last value stays.
     */
    private String[] acceptTypes = new String[]{"image/*","video/*"};
    /**
     * Path of the camera output file. It is read back in onActivityResult because the camera
     * result carries no data URI.
     */
    private String mCameraFilePath ;

    private PickerBottomSheetFragment pickerBottomSheetFragment;
    /**
     * Camera and gallery first go through a permission request. Any other view answers the chooser
     * with an empty array. The sheet is dismissed in every case.
     */
    private PickerBottomSheetFragment.BottomSheetClickListener bottomSheetClickListener = new PickerBottomSheetFragment.BottomSheetClickListener() {
        @Override
        public void onClick(@NotNull View v) {
            if (v.getId() == R.id.ip_tv_camera){

                checkPermissionAndOpen("CAMERA",
                        ()->{
                            ((Activity) mWebView.getContext()).startActivityForResult(createCameraIntent(), FILE_CHOOSER_RESULT_CODE);
                            return null;
                        }
                );

            }
            else if(v.getId() == R.id.ip_tv_gallery){

                checkPermissionAndOpen("READ_STORAGE", new Function0() {
                    @Override
                    public Object invoke() {
                        ((Activity) mWebView.getContext()).startActivityForResult(createFileIntent(), FILE_CHOOSER_RESULT_CODE);
                        return null;
                    }
                });

            }
            else {
                // An empty array answers the page with no files.
                uploadMessageAboveL.onReceiveValue(new Uri[]{});
                uploadMessageAboveL = null;
            }
            pickerBottomSheetFragment.dismiss();
        }
    };


    public BridgeWebChromeClient(BridgeWebView webView) {
        this.mWebView = webView;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {

        uploadMessageAboveL = filePathCallback;
        boolean isHasAcceptType = fileChooserParams.getAcceptTypes() != null  && fileChooserParams.getAcceptTypes().length > 0;
        if (isHasAcceptType) {
            acceptTypes = fileChooserParams.getAcceptTypes();
        }
        // 展示选择界面
        showSelectDialog();

        // Returning true tells WebView that this client owns filePathCallback, so it must be
        // answered later.
        return true;//始终拦截文件选择框
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The dialog can't be dismissed without a choice. OK grants and Cancel denies for this
        // origin, and the false third argument keeps the choice from being retained.
        new AlertDialog.Builder(mWebView.mContext)
                .setMessage(origin)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.invoke(origin, true, false))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.invoke(origin, false, false))
                .setCancelable(false)
                .show();
    }


    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return super.onJsConfirm(view, url, message, result);
    }

    /**
     *  检查权限并调用相应操作
     *
     *  @param permission 检查的权限
     * @param function 授权后执行的操作
     */
    private void checkPermissionAndOpen(String permission, Function0 function){
        // grand runs the action. cancel and deny both answer the chooser with an empty array so
        // the page gets a result.
        CollegePermission.getInstance().requestPermissions((Activity) mWebView.mContext, new String[]{permission}, new PermissionCallBack() {
            @Override
            public void grand() {
                function.invoke();
            }

            @Override
            public void cancel() {
                uploadMessageAboveL.onReceiveValue(new Uri[]{});
                uploadMessageAboveL = null;
            }

            @Override
            public void deny() {
                uploadMessageAboveL.onReceiveValue(new Uri[]{});
                uploadMessageAboveL = null;
            }
        });
    }

    /**
     * 创建录音（缺省录音应用）
     */
    private Intent createRecordAudioIntent() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }

    /**
     * 文件选择器Intent
     */
    private Intent createFileIntent() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits results to openable content. setType
        // gives a base type, and EXTRA_MIME_TYPES carries acceptTypes.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
        return intent;
    }

    /**
     * 照相机Intent
     */
    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Photos go into a browser-photos folder under the public DCIM directory, which is created
        // when missing.
        File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
        if (!cameraDataDir.exists()) {
            cameraDataDir.mkdirs();
        }
        // The file is named from System.currentTimeMillis() plus .jpg, so shots taken in different
        // milliseconds get distinct names.
        mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File photoFile = new File(mCameraFilePath);
            // 传递路径
            Uri fileUri = FileProvider.getUriForFile(mWebView.getContext(), mWebView.getContext().getPackageName() + ".fileprovider", photoFile);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            // 更改系统默认存储路径
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        } else {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
        }
        return cameraIntent;
    }

    /**
     * 从相册 和拍照 中选一个 弹窗
     */
    private void showSelectDialog(){
        Context mContext = mWebView.mContext;
        // The sheet needs a support FragmentManager, so it is shown only when mContext is an
        // AppCompatActivity. In any other case nothing is shown and the stored callback is not
        // answered here.
        if (mContext instanceof AppCompatActivity){
            FragmentManager fragmentManager = ((AppCompatActivity) mContext).getSupportFragmentManager();
            pickerBottomSheetFragment = new PickerBottomSheetFragment(bottomSheetClickListener);
            pickerBottomSheetFragment.show(fragmentManager,PickerBottomSheetFragment.class.getSimpleName());
        }
    }





    
    /**
     * The host activity must call this with its activity result. Only FILE_CHOOSER_RESULT_CODE is
     * handled, and only while a callback is pending; uploadMessageAboveL is checked first.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == uploadMessage && null == uploadMessageAboveL) return;
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (uploadMessage != null) {
                // With no result URI the camera path is used, because the camera writes to
                // EXTRA_OUTPUT and returns no data.
                if(result == null){ //如果拍照
                    result = Uri.fromFile(new File(mCameraFilePath));
                }
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;

        // results stay null when the result code is not RESULT_OK, and that null is what the page
        // receives.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Multiple selections arrive in ClipData. A data string, when present, replaces
                // that list with a single URI.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
            // A successful result with no URI is treated as a camera shot, since
            // ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT returns RESULT_OK and no data. The saved file
            // path is returned instead.
            if (results == null){ //跳转摄像头拍照，data为空，手动返回照片路径
                results = new Uri[]{Uri.fromFile(new File(mCameraFilePath))};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }


}

/*
 * Holds the upload settings from LoginWebBridge.uploadImageWos until PhotoPicker returns. A picked
 * Uri starts the loading state and passes an ImageUploadTask to MainThreadExecutor. A null Uri
 * answers the web request with -1 at once. ImageUploadTask, GifFormatErrorTask and
 * UploadSuccessTask read this object's fields to reach the bridge and the original request.
 */
package com.dortefen.loginsdk.webview;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.dortefen.loginsdk.thread.MainThreadExecutor;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.profile.PhotoPicker;
import com.dortefen.loginsdk.webview.bridge.WNBridgeRequest;

class ImagePickCallback implements PhotoPicker.ResultCallback {
    final LoginWebBridge bridge;
    final WNBridgeRequest request;
    final String appId;
    final String tokenApi;
    final String token;
    final String bucket;

    ImagePickCallback(LoginWebBridge bridge,
                      WNBridgeRequest request, String appId, String tokenApi, String token, String bucket) {
        this.bridge = bridge;
        this.request = request;
        this.appId = appId;
        this.tokenApi = tokenApi;
        this.token = token;
        this.bucket = bucket;
    }

    @Override
    public void onResult(@Nullable Uri uri) {
        if (uri != null) {
            bridge.notifyLoading();
            MainThreadExecutor.execute(new ImageUploadTask(this, uri));
        } else {
            LOGGER.d(LoginWebBridge.JS_TAG, "uploadImageWos:上传失败，文件路径不存在");
            bridge.sendResult(request, -1, "上传失败，文件路径不存在");
        }
    }
}

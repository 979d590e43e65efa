/*
 * Receives the image chosen in PhotoPicker for an avatar change. When a Uri arrives, it shows the
 * bridge's loading state and submits the file path resolved from that Uri to
 * LoginClient.updateUserInfo. AvatarUpdateCallback later ends the loading state and answers the
 * same web request. A null Uri answers at once with code -12.
 */
package com.dortefen.loginsdk.webview;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.profile.PhotoPicker;
import com.dortefen.loginsdk.utils.FileUtils;
import com.dortefen.loginsdk.webview.bridge.WNBridgeRequest;

class AvatarPickCallback implements PhotoPicker.ResultCallback {
    final LoginWebBridge bridge;
    final String entranceId;
    final WNBridgeRequest request;

    AvatarPickCallback(LoginWebBridge bridge, String entranceId, WNBridgeRequest request) {
        this.bridge = bridge;
        this.entranceId = entranceId;
        this.request = request;
    }

    @Override
    public void onResult(@Nullable Uri uri) {
        if (uri != null) {
            bridge.notifyLoading();
            LoginClient.updateUserInfo(entranceId, null, FileUtils.getFilePath(bridge.getActivity(), uri), new AvatarUpdateCallback(this));
        } else {
            LOGGER.d(LoginWebBridge.JS_TAG, "URI IS NULL");
            bridge.sendResult(request, -12, "头像URL为空");
        }
    }
}

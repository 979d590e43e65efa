/*
 * Ends the avatar update started by AvatarPickCallback. It clears the bridge's loading state and
 * sends the server's raw JSON to the original web request. When that text is empty, it sends the
 * response bean's own JSON encoding instead.
 */
package com.dortefen.loginsdk.webview;

import android.text.TextUtils;

import com.dortefen.loginsdk.model.NameAvatarResponse;
import com.dortefen.loginsdk.task.callback.ICallback;

import org.json.JSONObject;

class AvatarUpdateCallback extends ICallback<NameAvatarResponse> {
    final AvatarPickCallback pickCallback;

    AvatarUpdateCallback(AvatarPickCallback pickCallback) {
        this.pickCallback = pickCallback;
    }

    @Override
    public void call(NameAvatarResponse data) {
        pickCallback.bridge.notifyLoadFinished();
        String result = data.getJsonResult();
        if (TextUtils.isEmpty(result)) {
            JSONObject json = new JSONObject();
            data.encode(json);
            result = json.toString();
        }
        pickCallback.bridge.sendResponse(pickCallback.request, result);
    }
}

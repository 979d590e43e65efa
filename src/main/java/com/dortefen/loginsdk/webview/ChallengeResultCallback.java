/*
 * Handles the gateway challenge reply that GatewayCallback requested. A successful bean passes its
 * direct URL to the bridge's sendLoginRequest, which performs the login and ends the loading
 * state. A failed bean and a network error both go to handleFailure. That method picks a message,
 * ends loading, shows a toast and answers the web request with -1.
 */
package com.dortefen.loginsdk.webview;

import android.text.TextUtils;

import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.network.RequestCallback;
import com.dortefen.loginsdk.utils.ErrorCode;
import com.dortefen.loginsdk.utils.ToastUtil;

class ChallengeResultCallback extends RequestCallback<PassportCommonBean> {
    final GatewayCallback gatewayCallback;

    ChallengeResultCallback(GatewayCallback gatewayCallback) {
        this.gatewayCallback = gatewayCallback;
    }


    @Override
    public void onError(Exception ex) {
        handleFailure(null);
    }

    @Override
    public void onSuccess(PassportCommonBean data) {
        if (data.isSucc()) {
            this.gatewayCallback.bridge.sendLoginRequest(this.gatewayCallback.request, data.getDirectUrl());
        } else {
            handleFailure(data);
        }
    }

    /**
     * bean is null on the network error path. A missing or empty server message falls back to the
     * -132 error text, so the page never gets an empty message.
     */
    private void handleFailure(PassportCommonBean bean) {
        String msg;
        if (bean != null) {
            msg = bean.getMsg();
        } else {
            msg = "";
        }
        if (TextUtils.isEmpty(msg)) {
            msg = ErrorCode.getErrorMsg(-132);
        }
        LOGGER.d("JavaScriptInterface", msg);
        this.gatewayCallback.bridge.notifyLoadFinished();
        ToastUtil.show(msg);
        this.gatewayCallback.bridge.sendResult(this.gatewayCallback.request, -1, msg);
    }
}

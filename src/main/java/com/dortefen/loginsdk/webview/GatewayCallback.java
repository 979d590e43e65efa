/*
 * Second step of the gateway challenge that LoginWebBridge.startGatewayChallenge starts. When the
 * gateway info has code 0, it sends a challenge request with the info's session id and data, the
 * challenge token and the operator code, and ChallengeResultCallback handles the reply. A null
 * bean or a non-zero code ends the loading state, answers the web request with -1 and shows the
 * message as a toast.
 */
package com.dortefen.loginsdk.webview;

import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.GatewayInfoBean;
import com.dortefen.loginsdk.network.PassportRequests;
import com.dortefen.loginsdk.utils.ErrorCode;
import com.dortefen.loginsdk.utils.ToastUtil;
import com.dortefen.loginsdk.webview.bridge.WNBridgeRequest;

class GatewayCallback implements LoginClient.IGatewayCallBack {
    final LoginWebBridge bridge;
    final String challengeToken;
    final int operatorCode;
    final WNBridgeRequest request;

    GatewayCallback(LoginWebBridge bridge, String challengeToken, int operatorCode, WNBridgeRequest wNBridgeRequest) {
        this.bridge = bridge;
        this.challengeToken = challengeToken;
        this.operatorCode = operatorCode;
        this.request = wNBridgeRequest;
    }

    @Override
    public void onGatewayCallBack(GatewayInfoBean bean) {
        if (bean != null && bean.getCode() == 0) {
            // gatewayRequest is shared through the bridge, so an earlier challenge still stored
            // there is cancelled before the new request replaces it.
            if (bridge.gatewayRequest != null) {
                bridge.gatewayRequest.cancel();
            }

            bridge.gatewayRequest = PassportRequests.gatewayChallenge(
                    LoginSetting.gatewayLoginAppId,
                    bean.getSessionId(), this.challengeToken, bean.getData(),
                    operatorCode, new ChallengeResultCallback(this)
            ).exec();
            return;
        }
        String msg;
        if (bean != null) {
            msg = bean.getMsg();
        } else {
            // A null bean has no message of its own, so the -132 error text is used.
            msg = ErrorCode.getErrorMsg(-132);
        }
        LOGGER.d("JavaScriptInterface", msg);
        bridge.notifyLoadFinished();
        bridge.sendResult(this.request, -1, msg);
        ToastUtil.show(msg);
    }
}

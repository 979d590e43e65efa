/*
 * First step of the biometric info lookup. It holds everything needed to finish the bridge request
 * and, once the scene 1 record arrives, starts the scene 2 lookup for the same user, passing
 * itself and that record on to BiometricTypeCallback.
 */
package com.dortefen.loginsdk.webview.biometric;

import com.dortefen.loginsdk.database.dao.biometric.UserBiometricBean;
import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.loginsdk.task.callback.ICallback;
import com.dortefen.loginsdk.webview.bridge.BaseBridgeHandler;
import com.dortefen.loginsdk.webview.bridge.WNBridgeRequest;

class UserBiometricCallback extends ICallback<UserBiometricBean> {
    final int type;
    final int code;
    final String msg;
    final String userId;
    final WNBridgeRequest request;
    final BaseBridgeHandler handler;
    final BiometricHybridHandler hybridHandler;

    UserBiometricCallback(BiometricHybridHandler hybridHandler, String userId, int type, int code, String msg, WNBridgeRequest request, BaseBridgeHandler handler) {
        super();
        this.hybridHandler = hybridHandler;
        this.userId = userId;
        this.type = type;
        this.code = code;
        this.msg = msg;
        this.request = request;
        this.handler = handler;
    }

    @Override
    public void call(UserBiometricBean localBean) {
        // Sends no reply itself; a null localBean is passed on as is.
        LoginClient.getUserBiometricByUid(userId, 2, new BiometricTypeCallback(this, localBean));
    }
}

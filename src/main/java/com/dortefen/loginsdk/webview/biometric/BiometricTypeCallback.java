/*
 * Second step of the biometric info lookup. It receives the scene 2 record, pairs it with the
 * scene 1 record carried over from UserBiometricCallback, and hands both to
 * BiometricHybridHandler.sendBiometricResult along with the support type, code and message stored
 * in that callback.
 */
package com.dortefen.loginsdk.webview.biometric;

import com.dortefen.loginsdk.database.dao.biometric.UserBiometricBean;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.task.callback.ICallback;

import org.json.JSONException;
import org.json.JSONObject;

class BiometricTypeCallback extends ICallback<UserBiometricBean> {
    final UserBiometricCallback userCallback;
    /**
     * Result of the earlier scene 1 lookup; may be null.
     */
    final UserBiometricBean localBean;

    BiometricTypeCallback(UserBiometricCallback userBiometricCallback, UserBiometricBean localBean) {
        this.userCallback = userBiometricCallback;
        this.localBean = localBean;
    }

    @Override
    public void call(UserBiometricBean remoteBean) {
        // With neither record, the reply carries only the support data.
        if (localBean == null && remoteBean == null) {
            //用户与支付场景均无生物识别信息
            LOGGER.d("BiometricHybridLogic", "callbackSupport:getUserBiometricByUid： result  is  null");
            userCallback.hybridHandler.sendBiometricResult(userCallback.type, userCallback.code, userCallback.msg, null, null, userCallback.request, userCallback.handler);
        } else {
            //至少一个场景有生物识别信息
            LOGGER.d("BiometricHybridLogic", "callbackSupport:getUserBiometricByUid");
            // Each present record contributes only its biometric_type; a null record leaves its
            // object null, so sendBiometricResult omits that key. The scene 1 record becomes
            // user_biometric_data and the scene 2 record pay_biometric_data.
            JSONObject userObject = null;
            if (localBean != null) {
                userObject = new JSONObject();
                try {
                    userObject.put("biometric_type", localBean.getBiometricType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            JSONObject payObject = null;
            if (remoteBean != null) {
                payObject = new JSONObject();
                try {
                    payObject.put("biometric_type", remoteBean.getBiometricType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            userCallback.hybridHandler.sendBiometricResult(userCallback.type, userCallback.code, userCallback.msg, userObject, payObject, userCallback.request, userCallback.handler);
        }
    }
}

/*
 * Turns off biometric login for a user in two asynchronous steps. closeBiometric first looks up
 * the locally stored biometric record for the user ID and biometric type. If a record exists, its
 * biometric token is sent to the server through closeBiometricOnServer, and the local record is
 * deleted only when the server answers with code 0. The caller's ICallback, which may be null,
 * receives either the server's bean, a code -1 bean when no local record exists, or the request
 * error.
 */
package com.dortefen.loginsdk.biometric;

import com.dortefen.loginsdk.database.dao.biometric.UserBiometricBean;
import com.dortefen.loginsdk.datastore.BiometricDataStore;
import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.model.BaseCommonBean;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.network.PassportRequests;
import com.dortefen.loginsdk.network.RequestCallback;
import com.dortefen.loginsdk.task.callback.ICallback;

/**
 * Biometric Close.
 */
public class BiometricCloser {

    private static final String TAG = "BiometricClose";

    /**
     * Constants for closeType; the code here forwards closeType to the server request unchanged
     * and never checks it.
     */
    public static final int TYPE_FIRST = 1;
    public static final int TYPE_SECOND = 2;

    public BiometricCloser() {
    }

    /**
     * Returns at once; the outcome arrives later through callback. closeType and account are used
     * only by the server request.
     */
    public void closeBiometric(int closeType, final int biometricType, final String userId, final String account,
            final ICallback<PassportCommonBean> callback) {
        LOGGER.d(TAG, "closeBiometric: userId :" + userId + "closeType :" + closeType);
        LoginClient.getUserBiometricByUid(userId, biometricType, new UserBiometricCallback(this, closeType, biometricType, account, userId, callback));
    }

    /**
     * Carries closeBiometric's arguments across the asynchronous lookup, because the lookup result
     * arrives without them.
     */
    class UserBiometricCallback extends ICallback<UserBiometricBean> {
        final BiometricCloser closer;
        final int closeType;
        final int biometricType;
        final String account;
        final String userId;
        final ICallback callback;

        UserBiometricCallback(BiometricCloser closer, int closeType, int biometricType, String account, String userId,
                ICallback callback) {
            this.closer = closer;
            this.closeType = closeType;
            this.biometricType = biometricType;
            this.account = account;
            this.userId = userId;
            this.callback = callback;
        }

        @Override
        public void call(UserBiometricBean userBiometricBean) {
            if (userBiometricBean != null) {
                LOGGER.d(TAG, "closeBiometric:getUserBiometricByUid:call: result is not null");
                // The token comes from the local record, and ServerCloseCallback wraps this object
                // so the local delete runs before the caller hears the result.
                closer.closeBiometricOnServer(closeType, biometricType, userBiometricBean.getBiometricToken(), account,
                        new ServerCloseCallback(this));
            } else {
                // 本地无此记录
                LOGGER.d(TAG, "closeBiometric:getUserBiometricByUid:call: result is  null");
                if (callback != null) {
                    // A missing local record is reported as code -1, and no server request is
                    // made.
                    BaseCommonBean commonBean = new PassportCommonBean();
                    commonBean.setCode(-1);
                    commonBean.setMsg("本地无此记录");
                    callback.call(commonBean);
                }
            }
        }

        /**
         * Reads userId, biometricType and the caller's callback from the enclosing lookup callback
         * through outer.
         */
        class ServerCloseCallback extends ICallback<PassportCommonBean> {
            final UserBiometricCallback outer;

            ServerCloseCallback(UserBiometricCallback outer) {
                this.outer = outer;
            }

            @Override
            public void call(PassportCommonBean passportCommonBean) {
                // Only code 0 deletes local data; a null bean or any other code leaves the local
                // record in place.
                if (passportCommonBean != null && passportCommonBean.getCode() == 0) {
                    LOGGER.d(TAG, "closeBiometric:call server success start delete local data");
                    BiometricDataStore.getInstance().deleteBiometric(outer.userId, outer.biometricType);
                }
                // The server bean is forwarded whatever its code, so the caller must check the
                // code itself. For example, a code 0 response is deleted locally and then passed
                // on unchanged.
                if (outer.callback != null) {
                    outer.callback.call(passportCommonBean);
                }
            }

            @Override
            public void error(Throwable e) {
                if (outer.callback != null) {
                    outer.callback.error(e);
                }
            }
        }
    }

    /**
     * Public, so it can also be called directly with a known token; it does not touch local data.
     * onError becomes callback.error and onSuccess becomes callback.call.
     */
    public void closeBiometricOnServer(int closeType, final int biometricType, final String biometricToken,
            final String account, final ICallback<PassportCommonBean> callback) {
        // The request is built here and is sent only by the trailing execute call.
        PassportRequests.biometricClose(closeType, biometricType, biometricToken, account, new RequestCallback<PassportCommonBean>() {
            @Override
            public void onError(Exception e) {
                LOGGER.d(TAG, "closeBiometric:biometricClose:", e);
                if (callback != null) {
                    callback.error(e);
                }
            }

            @Override
            public void onSuccess(PassportCommonBean passportCommonBean) {
                LOGGER.d(TAG, "closeBiometric:getUserBiometricByUid:onSuccess: ");
                if (callback != null) {
                    LOGGER.d(TAG, "closeBiometric:getUserBiometricByUid:onSuccess:code is not ok");
                    callback.call(passportCommonBean);
                }
            }

        }).execute();
    }

}

/*
 * Static gateway to an externally injected QQ implementation. Every call is gated by isInject, so
 * in guest mode it behaves as if nothing were injected: getAppId gives null, isQQInstalled gives
 * false, and getAuthInfo reports code 2.
 */
package com.dortefen.loginsdk.thirdapi.qqauth;

import androidx.annotation.Keep;

import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;

public class QQAuthClient {

    /**
     * Set only by inject; replacing it affects all later calls.
     */
    private static IQQAuth sIQQAuth;

    private static final String TAG = "QQAuth";

    /**
     * 注入外部QQ实现实例。
     *
     * @param iqqAuth 外部IQQAuth实现。
     */
    public static void inject(IQQAuth iqqAuth) {
        sIQQAuth = iqqAuth;
    }

    public static boolean isInject() {
        return sIQQAuth != null && !LoginSetting.isGuestMode();
    }

    public static String getAppId() {
        if (isInject()) {
            return sIQQAuth.getAppId();
        } else {
            LOGGER.d(TAG, "launchAuth:QQService is not initialized");
        }
        return null;
    }

    public static void getAuthInfo(IQQAuthCallback callback) {
        if (isInject()) {
            sIQQAuth.getAuthInfo(callback);
        } else {
            // A null callback is tolerated; in that case only the log records the failure.
            if (callback != null) {
                callback.onAuthFinished(2, "未初始化QQ模块", null);
            }
            LOGGER.d(TAG, "launchAuth:QQService is not initialized");
        }
    }

    @Keep
    public static boolean isQQInstalled() {
        if (isInject()) {
            return sIQQAuth.isQQInstalled();
        } else {
            LOGGER.d(TAG, "launchAuth:QQService is not initialized");
        }
        return false;
    }
}

/*
 * Static gateway to an externally injected Weibo bridge. getAppId is gated by isInject and so
 * returns "" in guest mode, while isWeiboInstalled and authorize check only that a bridge exists.
 */
package com.dortefen.loginsdk.thirdapi.weiboauth;

import androidx.annotation.Keep;

import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;

/**
 * 描述：微博登录功能
 */

public class WeiboSignInAuth {

    /**
     * A shared static bridge, replaced by each inject call.
     */
    private static IWeiboAuth innerWeiboBridge;

    private static final String TAG = "WeiboSignInAuth";

    public static void inject(IWeiboAuth weiboBridge) {
        WeiboSignInAuth.innerWeiboBridge = weiboBridge;
    }

    public static boolean isInject() {
        return innerWeiboBridge != null && !LoginSetting.isGuestMode();
    }

    public static String getAppId() {
        if (isInject()) {
            return innerWeiboBridge.getAppId();
        }
        return "";
    }

    @Keep
    public static boolean isWeiboInstalled() {
        if (innerWeiboBridge != null) {
            return innerWeiboBridge.isWeiboInstalled();
        } else {
            LOGGER.d(TAG, "WeiboSignInFuncBridgeImpl 还未被初始化");
            return false;
        }
    }

    public static void authorize(IWeiboAuth.IWeiboAuthCalback callback) {
        if (innerWeiboBridge != null) {
            innerWeiboBridge.authorize(callback);
        } else {
            LOGGER.d(TAG, "WeiboSignInFuncBridgeImpl has not been initialized");
            // The callback is invoked without a null check, so callers must pass one. It receives
            // code 3 and an empty WeiboAuthInfoBean rather than null.
            callback.onWeiBoAuthFinished(3, "未初始化微博模块", new WeiboAuthInfoBean());
        }
    }

}

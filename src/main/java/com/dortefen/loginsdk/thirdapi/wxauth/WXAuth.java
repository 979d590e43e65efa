package com.dortefen.loginsdk.thirdapi.wxauth;

import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;

/**
 * The SDK's entry to WeChat authorization. Usable only with an injected implementation and after
 * privacy was granted.
 */
public class WXAuth {
    private static final String TAG = "WXAuth";
    private static volatile IWXAuth impl;

    public static void inject(IWXAuth auth) {
        impl = auth;
    }

    public static boolean isInject() {
        return impl != null && !LoginSetting.isGuestMode();
    }

    /**
     * Without a usable implementation the callback gets 2 at once.
     */
    public static void auth(String state, IWXAuth.Callback callback) {
        if (isInject()) {
            impl.auth(state, callback);
        } else {
            LOGGER.d(TAG, "auth: WeChat module is not initialized");
            if (callback != null) {
                callback.onResult(2, "", state);
            }
        }
    }

    public static boolean checkInsert() {
        return isInject() && impl.checkInsert();
    }

    public static String getOpenId() {
        return isInject() ? impl.getOpenId() : null;
    }

    public static boolean openWXApp() {
        return isInject() && impl.openWXApp();
    }
}

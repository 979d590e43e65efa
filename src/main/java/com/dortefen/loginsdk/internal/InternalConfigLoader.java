package com.dortefen.loginsdk.internal;

import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.userinfo.UserInfoStore;

/**
 * Restores the login state kept from the last run.
 */
public class InternalConfigLoader {
    public static void load() {
        LoginSetting.setLoggedIn(UserInfoStore.isLogin());
    }
}

package com.dortefen.loginsdk.internal;

import android.text.TextUtils;

import com.dortefen.loginsdk.userinfo.UserInfoStore;

import java.util.UUID;

/**
 * Gives the install its login device id on first start.
 */
public class SessionInitializer {
    public static void init() {
        if (TextUtils.isEmpty(UserInfoStore.getLoginDeviceId())) {
            UserInfoStore.setLoginDeviceId(UUID.randomUUID().toString().replace("-", ""));
        }
    }
}

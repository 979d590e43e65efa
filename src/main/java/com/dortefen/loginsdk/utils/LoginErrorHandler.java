package com.dortefen.loginsdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dortefen.loginsdk.userinfo.LoginInfoManager;

/**
 * Handles a failed ticket check: the stored login is no longer good, so it is cleared and the
 * server's reason is shown.
 */
public class LoginErrorHandler {

    public static void handleError(Context context, int code, String msg) {
        LoginInfoManager.getInstance().clearLoginInfo();
        ToastUtil.show(TextUtils.isEmpty(msg) ? "登录已失效，请重新登录" : msg);
    }
}

/*
 * One static ILoginAction receives every log. Each write copies it into a local first, so a
 * concurrent setLoginActionLog(null) between the null check and the call cannot cause a null
 * dereference.
 */
package com.dortefen.loginsdk.actionlog;

import android.content.Context;

import com.dortefen.loginsdk.external.ILoginAction;
import com.dortefen.loginsdk.log.LOGGER;

/**
 * Hands the SDK's action logs to the app's ILoginAction (LoginConfig.setLoginActionLog). Nothing
 * is written while the app set none.
 */
public class LoginActionLog {
    private static volatile ILoginAction loginAction;

    public static void setLoginActionLog(ILoginAction action) {
        loginAction = action;
    }

    /**
     * The context is ignored; this overload only forwards to the one below.
     */
    public static void writeClientLog(Context context, String page, String action, String... tags) {
        writeClientLog(page, action, tags);
    }

    public static void writeClientLog(String page, String action, String... tags) {
        ILoginAction target = loginAction;
        if (target == null) {
            return;
        }
        try {
            target.writeActionLog(page, action, tags);
        } catch (Exception e) {
            LOGGER.d("LoginActionLog", "writeActionLog failed", e);
        }
    }
}

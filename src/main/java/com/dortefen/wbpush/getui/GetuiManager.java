/*
 * Gates the Getui push SDK behind a configuration check. The constructor reads three metadata
 * values through Logger.getMetaData and records whether all of them are usable. Both public
 * actions refuse to run unless the context is non-null and that check passed. doRegister then
 * initializes the SDK's PushManager singleton, and dynamicGuard reaches a registerPushActivity
 * method through reflection to hand it WPushGActivity. Failures in either action are caught and
 * logged, not thrown.
 */
package com.dortefen.wbpush.getui;

import android.content.Context;
import android.text.TextUtils;

import com.igexin.sdk.GetuiPushException;
import com.igexin.sdk.PushManager;
import com.dortefen.wbpush.activity.WPushGActivity;
import com.dortefen.wbpush.util.Logger;

import java.lang.reflect.Method;

public class GetuiManager {
    public String tag = "GTManager";
    private Context context;
    private boolean configured;
    public GetuiManager(Context context) {
        this.context = context;
        readConfig();

    }

    private void readConfig() {
        Logger.debug(tag, "readConfig ");
        String app_id = Logger.getMetaData(context, "PUSH_APPID");
        String app_key = Logger.getMetaData(context, "PUSH_APPKEY");
        String app_secret = Logger.getMetaData(context, "PUSH_APPSECRET");

        // A value counts only if it is non-empty and not the literal text "null". So "abc" passes,
        // while "" or "null" for any one of the three keys leaves configured false.
        configured = (!TextUtils.isEmpty(app_id) && !app_id.equals("null")
                && !TextUtils.isEmpty(app_key) && !app_key.equals("null")
                && !TextUtils.isEmpty(app_secret) && !app_secret.equals("null"));
        Logger.debug(tag, "readConfig  isConfigSuccess：" + configured);
    }

    public void doRegister() {
        if (context == null) {
            Logger.error(tag, "doRegister,context is empty,register has been aborted.");
            return;
        }
        Logger.debug(tag, "doRegister,isConfigSuccess：" + configured + ".");
        if (configured == false) {
            Logger.error(tag, "doRegister,information of app_key and so on  is empty.");
            return;
        }
        try {
            // Both Exception and the SDK's checked GetuiPushException are caught, so an
            // initialization failure is logged and the caller carries on.
            PushManager.getInstance().initialize(context);
        } catch (Exception | GetuiPushException e) {
            Logger.error(tag, "doRegister,error. ." + e.toString());
        }

    }

    public void dynamicGuard() {
        if (context == null) {
            Logger.error(tag, "dynamicGuard,context is empty,register has been aborted.");
            return;
        }
        Logger.debug(tag, "dynamicGuard,isConfigSuccess：" + configured + ".");
        if (configured == false) {
            Logger.error(tag, "dynamicGuard,information of app_key and so on  is empty.");
            return;
        }

        try {
            // registerPushActivity is called reflectively
            Method method = PushManager.class.getDeclaredMethod("registerPushActivity", Context.class, Class.class);
            method.setAccessible(true);
            method.invoke(PushManager.getInstance(), context.getApplicationContext(), WPushGActivity.class);
            Logger.debug(tag, "initPush init gt guard true ");
        } catch (Throwable t) {
            t.printStackTrace();
            Logger.debug(tag, "initPush init gt guard false Exception");
        }
    }
}

/*
 * Holds one host-supplied LoginClientBridge in a static field set by inject, and each static
 * getter forwards to it. Until inject is called, or if it is given null, every getter returns an
 * empty string instead of throwing. A later inject replaces the earlier bridge.
 */
package com.dortefen.loginsdk.base.external;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

@Keep
public class SLoginClient {
    private static final String TAG = "SLoginClient";
    /**
     * Null until inject runs; read by every getter below.
     */
    private static LoginClientBridge sLoginClient;

    @Keep
    public interface LoginClientBridge {
        String getFingerpoint();

        String getEncryptStr(String str);

        String getUserID(Context context);

        String getPPU(Context context, String userId);

        String getAPPSource();
    }

    public static void inject(LoginClientBridge loginClientBridge) {
        sLoginClient = loginClientBridge;
        try {
            // The try/catch keeps a logging failure from making inject fail after the bridge is
            // already stored.
            Log.i(TAG, "VERSION_NAME : 1.1.4");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getFingerpoint() {
        // The field is read once into a local, so the null check and the call use the same bridge
        // even if inject replaces it in between.
        LoginClientBridge c = sLoginClient;
        return c != null ? c.getFingerpoint() : "";
    }

    public static String getEncryptStr(String str) {
        LoginClientBridge c = sLoginClient;
        return c != null ? c.getEncryptStr(str) : "";
    }

    public static String getUserID(Context context) {
        LoginClientBridge c = sLoginClient;
        return c != null ? c.getUserID(context) : "";
    }

    public static String getPPU(Context context, String userId) {
        LoginClientBridge c = sLoginClient;
        return c != null ? c.getPPU(context, userId) : "";
    }

    public static String getAPPSource() {
        LoginClientBridge c = sLoginClient;
        return c != null ? c.getAPPSource() : "";
    }
}

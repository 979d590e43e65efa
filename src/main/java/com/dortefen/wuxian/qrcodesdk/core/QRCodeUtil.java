package com.dortefen.wuxian.qrcodesdk.core;

import android.util.Log;

/**
 * Switches the scanner's debug log on or off.
 */
public class QRCodeUtil {
    private static final String TAG = "QRCodeSdk";
    private static boolean debug;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    static void d(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }
}

/*
 * Logging wrapper over android.util.Log. Info and warning calls print only after showLog(true) and
 * only for a non-null message, while both error calls always print.
 */
package com.dortefen.mobile.middle.mis.base.route.util;

import android.util.Log;

/**
 * Router logger
 */
public class RLog {

    private static final String TAG = "Router";

    /**
     * Off by default, so i and w stay silent until showLog(true) is called.
     */
    private static boolean enabled = false;

    public static void showLog(boolean logable) {
        RLog.enabled = logable;
    }

    public static void i(String msg) {
        if (enabled)
            if (null != msg) {
                Log.i(TAG, msg);
            }
    }

    /**
     * Logs under the caller's tag instead of Router.
     */
    public static void i(String tag, String msg) {
        if (enabled)
            if (null != msg) {
                Log.i(tag, msg);
            }
    }

    public static void w(String msg) {
        if (enabled)
            if (null != msg) {
                Log.w(TAG, msg);
            }
    }

    public static void e(String msg) {
        if (null != msg) {
            Log.e(TAG, msg);
        }
    }

    public static void e(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }
}

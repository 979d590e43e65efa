/*
 * Sends debug and error messages to the Android log under one shared tag, but only while logging
 * is switched on.
 */
package com.dortefen.wmda.analysis.util;

import android.util.Log;

public final class Logger {

    private static String TAG = "[DataAnalysis]";

    /**
     * Starts false, so nothing is written until setEnabled(true) is called.
     */
    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e(TAG, msg);
        }
    }

    public static void debug(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

}

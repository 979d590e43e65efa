/*
 * Forwards debug messages directly to android.util.Log using the caller's tag.
 */
package com.valmevio.weblib.utils;

import android.util.Log;

/**
 * weblib 日志
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}

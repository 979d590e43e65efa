package com.dortefen.wblog.log;

import android.util.Log;

/**
 * WLog's own messages (file and upload errors), printed to logcat.
 */
public class InnerLogger {
    public static void log(String tag, String message) {
        Log.d("WLog-" + tag, String.valueOf(message));
    }
}

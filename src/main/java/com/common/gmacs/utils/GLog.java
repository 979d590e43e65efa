package com.common.gmacs.utils;

import android.util.Log;

/**
 * 微聊日志。consoleLoggable 为 false 时 d/i 不输出；e 与 nativeLog 总是输出。
 */
public class GLog {

    public static volatile boolean consoleLoggable = false;

    private static final String NATIVE_TAG = "[WCHAT]";

    public static void d(String tag, String msg) {
        if (consoleLoggable) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (consoleLoggable) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void nativeLog(String msg) {
        nativeLog(NATIVE_TAG, msg);
    }

    public static void nativeLog(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}

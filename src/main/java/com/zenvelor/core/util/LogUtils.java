/*
 * Static wrappers over Android Log that put a fixed SDK prefix on every tag, so a tag "Camera" is
 * logged as "zenvelor-Camera". The one-argument i uses the bare prefix as its tag. String.valueOf
 * turns a null message into the text "null".
 */
package com.zenvelor.core.util;

import android.util.Log;

/**
 * SDK日志输出，统一加上zenvelor前缀。
 */
public class LogUtils {

    private static final String DEFAULT_TAG = "zenvelor";

    public static void d(String tag, String msg) {
        Log.d(DEFAULT_TAG + "-" + tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(DEFAULT_TAG + "-" + tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(DEFAULT_TAG + "-" + tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(DEFAULT_TAG + "-" + tag, String.valueOf(msg));
    }
}

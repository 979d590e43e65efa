/*
 * Wraps android.util.Log so that all output passes one gate: messages are written only while
 * ActionLogConstant.IS_RELEASE_PACKGAGE is false. Each message goes through String.valueOf, so a
 * null msg prints as "null" instead of reaching Log as null. The log, logInfo and logError methods
 * forward to debug, info and error.
 */
package com.dortefen.actionlog.utils;

import android.util.Log;

import com.dortefen.actionlog.client.ActionLogConstant;

/**
 * actionlog的日志输出，仅在非发布包（ActionLogSDK.debug(true)）时输出
 */
public final class LogPrinter {

    private LogPrinter() {
    }

    private static boolean enabled() {
        return !ActionLogConstant.IS_RELEASE_PACKGAGE;
    }

    public static void debug(String tag, String msg) {
        if (enabled()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg, Throwable tr) {
        if (enabled()) {
            Log.d(tag, String.valueOf(msg), tr);
        }
    }

    public static void info(String tag, String msg) {
        if (enabled()) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg, Throwable tr) {
        if (enabled()) {
            Log.i(tag, String.valueOf(msg), tr);
        }
    }

    public static void error(String tag, String msg) {
        if (enabled()) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg, Throwable tr) {
        if (enabled()) {
            Log.e(tag, String.valueOf(msg), tr);
        }
    }

    /**
     * Produces the same output as debug(tag, msg).
     */
    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        info(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable tr) {
        error(tag, msg, tr);
    }
}

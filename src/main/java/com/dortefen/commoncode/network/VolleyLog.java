/*
 * Wraps android.util.Log under one tag: v, ii and dd log only while DEBUG is set, while d, e and
 * ee always log. Messages built from a format are prefixed with the calling thread's id.
 */
package com.dortefen.commoncode.network;

import android.util.Log;

import java.util.Locale;

/**
 * Logging of the request library under the tag "Volley". The format methods take
 * String.format patterns; the short ones (ii, dd, ee) take the message as it is.
 */
public class VolleyLog {
    public static String TAG = "Volley";

    /**
     * Read once when the class loads; as a public non-final field, code can also change it at run
     * time.
     */
    public static boolean DEBUG = Log.isLoggable(TAG, Log.VERBOSE);

    public static void v(String format, Object... args) {
        if (DEBUG) {
            Log.v(TAG, buildMessage(format, args));
        }
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, buildMessage(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, buildMessage(format, args));
    }

    public static void e(Throwable tr, String format, Object... args) {
        Log.e(TAG, buildMessage(format, args), tr);
    }

    public static void ii(String msg) {
        if (DEBUG) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void dd(String msg) {
        if (DEBUG) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void ee(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }

    private static String buildMessage(String format, Object... args) {
        // With no args the format is used as it is, so "50%" logs as "[12] 50%" on thread 12
        // instead of failing in String.format; Locale.US keeps the digits ASCII on any device
        // locale.
        String msg = (args == null || args.length == 0) ? format : String.format(Locale.US, format, args);
        return String.format(Locale.US, "[%d] %s", Thread.currentThread().getId(), msg);
    }
}

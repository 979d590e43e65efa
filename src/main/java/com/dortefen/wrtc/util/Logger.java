/*
 * Sends SDK log lines to logcat at the matching level. For debug, info, i, w, v and error it also
 * passes each line to the host's OnLoggingCallback in one formatted string, while trace and
 * systemLogd stay in logcat only.
 */
package com.dortefen.wrtc.util;

import android.util.Log;

import com.dortefen.wrtc.api.OnLoggingCallback;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * SDK log. Every line goes to logcat and, when the host has set one, to its logging callback.
 */
public class Logger {

    /**
     * Volatile so that a callback set on one thread is seen by logging on other threads; null
     * means nothing is forwarded.
     */
    private static volatile OnLoggingCallback loggingCallback;

    public static void setLoggingCallback(OnLoggingCallback callback) {
        loggingCallback = callback;
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
        forward("D", tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        forward("I", tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        forward("W", tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
        forward("V", tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        forward("E", tag, msg);
    }

    /**
     * Frequent lines (stats), kept out of the host's log.
     */
    public static void trace(String tag, String msg) {
        Log.v(tag, msg);
    }

    /**
     * Logcat only.
     */
    public static void systemLogd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static String getStackInfo(Throwable throwable) {
        // A null throwable gives an empty string instead of throwing.
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private static void forward(String level, String tag, String msg) {
        // Read once into a local so that a concurrent setLoggingCallback(null) between the check
        // and the call cannot null it out.
        OnLoggingCallback callback = loggingCallback;
        if (callback != null) {
            // Example: debug("Room", "joined") reaches the host as "D/Room: joined".
            callback.onLogCallBack(level + "/" + tag + ": " + msg);
        }
    }
}

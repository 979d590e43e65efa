/*
 * Writes every message at debug level to logcat under a tag that starts as "LOGIN_SDK" and that
 * setTag replaces.
 */
package com.dortefen.loginsdk.log;

import android.util.Log;

import com.dortefen.loginsdk.external.ILogger;

/**
 * Logger used when the config supplies none: writes to logcat.
 */
public class DefaultLogger implements ILogger {
    private String tag = "LOGIN_SDK";

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void log(String msg) {
        // String.valueOf turns a null message into "null", so logcat always gets text.
        Log.d(tag, String.valueOf(msg));
    }

    @Override
    public void log(String msg, Throwable throwable) {
        Log.d(tag, String.valueOf(msg), throwable);
    }
}

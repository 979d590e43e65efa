package com.dortefen.rx.storage.log.base;

import android.util.Log;

/**
 * Prints each entry, and the stack trace of its throwable, to logcat.
 */
public class BaseTree extends Timber.Tree {

    protected static final String LINE_SEPARATOR = System.getProperty("line.separator");

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Log.println(priority, tag, message);
        if (t != null) {
            Log.println(priority, tag, Log.getStackTraceString(t));
        }
    }
}

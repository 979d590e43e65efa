/*
 * Writes to the Android log under one tag, and only while WBRetrofitManager.debuggable() is true,
 * so every call does nothing otherwise. Null messages are logged as an empty string.
 */
package com.dortefen.commoncode.network

import android.util.Log

object WBLogger {

    private const val TAG = "[wbretrofit]"

    internal fun i(msg: String?) {
        if (WBRetrofitManager.debuggable()) {
            Log.i(TAG, msg ?: "")
        }
    }

    internal fun d(msg: String?) {
        if (WBRetrofitManager.debuggable()) {
            Log.d(TAG, msg ?: "")
        }
    }

    internal fun w(msg: String?) {
        if (WBRetrofitManager.debuggable()) {
            Log.w(TAG, msg ?: "")
        }
    }

    /**
     * Uses the throwable's own message as the log text, or an empty string when that message or
     * the throwable is null.
     */
    internal fun e(tr: Throwable?) {
        if (WBRetrofitManager.debuggable()) {
            Log.e(TAG, tr?.message ?: "", tr)
        }
    }

    internal fun e(msg: String?, tr: Throwable?) {
        if (WBRetrofitManager.debuggable()) {
            Log.e(TAG, msg, tr)
        }
    }
}

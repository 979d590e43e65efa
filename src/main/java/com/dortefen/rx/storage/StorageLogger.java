package com.dortefen.rx.storage;

import android.util.Log;

/**
 * Log of the storage module, under the tag "KvCache".
 */
public class StorageLogger {
    private static final String TAG = "KvCache";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}

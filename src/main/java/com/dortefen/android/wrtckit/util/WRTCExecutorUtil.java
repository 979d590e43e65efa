package com.dortefen.android.wrtckit.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程执行
 */
public class WRTCExecutorUtil {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs at once on the main thread, otherwise posts to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}

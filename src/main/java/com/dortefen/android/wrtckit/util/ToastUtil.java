/*
 * Shows a short toast with the application context from WRTCEnvi and runs it on the main thread
 * through WRTCExecutorUtil; empty text or an uninitialised context shows nothing.
 */
package com.dortefen.android.wrtckit.util;

import android.text.TextUtils;
import android.widget.Toast;

/**
 * Toast 提示，任意线程可调用
 */
public class ToastUtil {

    public static void showToast(final String text) {
        if (TextUtils.isEmpty(text) || WRTCEnvi.context == null) {
            return;
        }
        WRTCExecutorUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(WRTCEnvi.context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(int resId) {
        if (WRTCEnvi.context == null) {
            return;
        }
        // The string is resolved on the calling thread, before the hop to the main thread.
        showToast(WRTCEnvi.context.getString(resId));
    }
}

/*
 * Both overloads end in the text overload, which needs LoginSetting.appContext. It shows the toast
 * directly on the main thread, or posts it there through MainThreadExecutor.
 */
package com.dortefen.loginsdk.utils;

import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.thread.MainThreadExecutor;

/**
 * Short toasts on the application context, from any thread. Empty text shows nothing.
 */
public class ToastUtil {

    public static void show(final String text) {
        if (TextUtils.isEmpty(text) || LoginSetting.appContext == null) {
            return;
        }
        // Toast.makeText needs a thread with a looper, so comparing the loopers decides whether to
        // post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(LoginSetting.appContext, text, Toast.LENGTH_SHORT).show();
        } else {
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LoginSetting.appContext, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void show(int resId) {
        if (LoginSetting.appContext == null) {
            return;
        }
        // The resolved string then gets the same empty check and thread handling.
        show(LoginSetting.appContext.getString(resId));
    }
}

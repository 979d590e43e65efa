/*
 * Keeps one process-wide Context in a static field, stored as the application context when there
 * is one. getApplication returns null until registerApplication gets a non-null context.
 */
package com.zenvelor.core;

import android.content.Context;

/**
 * 保存Application，供读取着色器等资源的类使用。
 */
public class AndroidGlobalResource {

    private static Context application;

    public static void registerApplication(Context context) {
        if (context != null) {
            application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static Context getApplication() {
        return application;
    }
}

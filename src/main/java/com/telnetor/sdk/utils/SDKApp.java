/*
 * Keeps one Context in a static field: setApp stores it, getApp returns it, and release resets it
 * to null.
 */
package com.telnetor.sdk.utils;

import android.content.Context;

/**
 * SDK 应用上下文
 *
 */
public class SDKApp {

    private static Context mApp;

    public static void setApp(Context app) {
        mApp = app;
    }

    public static Context getApp() {
        return mApp;
    }

    public static void release() {
        mApp = null;
    }

}

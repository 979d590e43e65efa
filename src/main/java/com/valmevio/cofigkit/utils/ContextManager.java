/*
 * Holds one Context for the whole process behind a lazily created singleton. Callers must call
 * init before getAppContext, which returns null until then.
 */
package com.valmevio.cofigkit.utils;

import android.content.Context;

public class ContextManager {
    private static ContextManager instance;
    private static Context appContext;

    private ContextManager() {}

    public static ContextManager getInstance() {
        if (instance == null) {
            synchronized (ContextManager.class) {
                if (instance == null) {
                    instance = new ContextManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context rather than the one passed in, so an Activity handed in is
        // not held.
        appContext = context.getApplicationContext();
    }

    public Context getAppContext() {
        return appContext;
    }

}

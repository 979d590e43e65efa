package com.dortefen.commoncode.network;

import android.content.Context;

import com.dortefen.commoncode.network.toolbox.WapProxyManager;

/**
 * The process-wide check made before each request goes out: is the device connected. init keeps
 * the application context; before init every check passes.
 */
public class NetworkHook {
    private static final NetworkHook INSTANCE = new NetworkHook();

    private volatile Context context;

    private NetworkHook() {
    }

    public static void init(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            INSTANCE.context = app != null ? app : context;
        }
    }

    public static NetworkHook getInstance() {
        return INSTANCE;
    }

    public boolean isConnected() {
        Context current = context;
        return current == null || WapProxyManager.isConnected(current);
    }
}

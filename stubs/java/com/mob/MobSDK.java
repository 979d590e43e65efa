// Stand-in for the MobTech SDK (com.mob), which no registry here serves: only the members the app
// calls. It keeps the context and the privacy grant; MobPush answers only after both.
package com.mob;

import android.content.Context;

public class MobSDK {
    private static Context context;
    private static boolean policyGranted;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void submitPolicyGrantResult(boolean granted, OperationCallback<Void> callback) {
        policyGranted = granted;
        if (callback != null) {
            callback.onComplete(null);
        }
    }

    public static Context getContext() {
        return context;
    }

    /** Stand-in only: whether the user's privacy grant was submitted as true. */
    public static boolean isPolicyGranted() {
        return policyGranted;
    }
}

// Stand-in for the Getui (个推) push SDK, which no registry here serves: only the members the app
// calls. It records what the app hands it; no Getui server is contacted.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private Context context;
    private Class<?> pushActivity;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) throws GetuiPushException {
        if (context == null) {
            throw new GetuiPushException("context is null");
        }
        this.context = context.getApplicationContext();
    }

    // The app calls this by reflection (GetuiManager.dynamicGuard).
    private void registerPushActivity(Context context, Class<?> activity) {
        this.pushActivity = activity;
    }

    /** Stand-in only: whether initialize ran. */
    public boolean isInitialized() {
        return context != null;
    }

    /** Stand-in only: the activity class given to registerPushActivity. */
    public Class<?> getRegisteredPushActivity() {
        return pushActivity;
    }
}

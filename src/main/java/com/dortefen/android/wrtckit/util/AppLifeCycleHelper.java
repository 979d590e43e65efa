/*
 * Tracks whether any activity of the app is started by counting onActivityStarted and
 * onActivityStopped on one registered Application, and notifies the listeners when the count
 * leaves zero (onAppResume) or returns to zero (onAppIdle). init must run before the count means
 * anything; WRTCEnvi.initialize calls it when its context is an Application. Example: A starts
 * (0→1, resume), A opens B, and B starts before A stops (1→2→1), then B stops (1→0, idle).
 */
package com.dortefen.android.wrtckit.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用前后台切换监听：第一个 Activity 可见时 onAppResume，最后一个不可见时 onAppIdle
 */
public class AppLifeCycleHelper {

    public interface AppStatusChangeListener {
        void onAppResume();

        void onAppIdle();
    }

    /**
     * Copy-on-write, so a listener may register or unregister itself during a notification loop;
     * the loop walks the list as it was when the loop began.
     */
    private static final List<AppStatusChangeListener> listeners = new CopyOnWriteArrayList<>();
    private static Application application;
    private static int startedActivities;

    private static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (startedActivities++ == 0) {
                for (AppStatusChangeListener listener : listeners) {
                    listener.onAppResume();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The greater-than-zero guard keeps the count from going negative when an activity
            // that started before init (which reset the count to 0) reports its stop.
            if (startedActivities > 0 && --startedActivities == 0) {
                for (AppStatusChangeListener listener : listeners) {
                    listener.onAppIdle();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Watches the activities of this application. A second application (a new process image)
     * replaces the first.
     */
    public static synchronized void init(Application app) {
        // For the same application, return, so the callbacks are not registered on it twice.
        if (application == app) {
            return;
        }
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(callbacks);
        }
        application = app;
        startedActivities = 0;
        app.registerActivityLifecycleCallbacks(callbacks);
    }

    public static void regAppStatusChangeListener(AppStatusChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregAppStatusChangeListener(AppStatusChangeListener listener) {
        listeners.remove(listener);
    }

    public static boolean isForeground() {
        return startedActivities > 0;
    }
}

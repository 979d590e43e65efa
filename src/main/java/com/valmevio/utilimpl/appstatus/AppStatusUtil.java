package com.valmevio.utilimpl.appstatus;

/**
 * App state for the modules: whether an activity of the app is on screen, as
 * CollegeActivityLifecycleCallbacks tracks it.
 */
public class AppStatusUtil {

    public static boolean isOnForeground() {
        return CollegeActivityLifecycleCallbacks.isOnForeground();
    }
}

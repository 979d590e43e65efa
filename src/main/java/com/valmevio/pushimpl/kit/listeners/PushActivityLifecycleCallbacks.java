package com.valmevio.pushimpl.kit.listeners;

import android.app.ActivityManager;
import android.content.Context;

import com.valmevio.utilimpl.appstatus.AppStatusUtil;

import java.util.List;

/**
 * App state checks for push handling. Foreground comes from the app's own activity tracking
 * (AppStatusUtil); "running" means a task of the package still exists.
 */
public class PushActivityLifecycleCallbacks {

    public static boolean isOnForeground() {
        return AppStatusUtil.isOnForeground();
    }

    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(100);
        if (tasks == null) {
            return false;
        }
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.baseActivity != null && packageName.equals(task.baseActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}

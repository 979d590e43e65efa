/*
 * Finds the name of the process this code runs in by matching the current pid against the system's
 * list of running app processes. It also keeps the app's known process names as constants that
 * callers can compare with that result.
 */
package com.dortefen.androidcomponent.util;

import android.app.ActivityManager;
import android.content.Context;

public class ProcessUtil {
  public static final String PROCESS_NAME_MAIN = "com.dortefen.crm";
  public static final String PROCESS_NAME_TOOLS = "com.dortefen.crm:tools";
  public static final String PROCESS_NAME_IPC = "com.dortefen.crm:ipc"; //ipc
  public static final String PROCESS_NAME_LEAKCANARY = "com.dortefen.crm:leakcanary";
  public static final String PROCESS_NAME_PUSH_SERVICE = "com.dortefen.crm:pushservice";
  public static final String PROCESS_NAME_PUSH = "io.rong.push"; // push service

  /**
   * Returns null if the activity manager or the process list is unavailable, or if no entry's pid
   * matches, so comparisons against the constants above must handle null.
   */
  public static String getCruProcessName(Context context) {
    int pid = android.os.Process.myPid();
    ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (null == mActivityManager) {
      return null;
    }
    java.util.List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
    if (null == processes) {
      return null;
    }
    // The first entry whose pid equals this process's pid wins.
    for (ActivityManager.RunningAppProcessInfo appProcess : processes) {
      if (appProcess.pid == pid) {
        return appProcess.processName;
      }
    }
    return null;
  }
}

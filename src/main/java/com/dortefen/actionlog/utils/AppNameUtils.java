/*
 * Returns the application label from the package manager as a string. It returns "" when the
 * context is null, the label is null or the lookup throws; exceptions are logged through
 * LogPrinter.error, not rethrown.
 */
package com.dortefen.actionlog.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 获取应用名称（应用在清单中的 label）
 */
public final class AppNameUtils {

    private AppNameUtils() {
    }

    public static String getAppName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = context.getApplicationInfo();
            CharSequence label = pm.getApplicationLabel(info);
            return label == null ? "" : label.toString();
        } catch (Exception e) {
            LogPrinter.error("AppNameUtils", e.getMessage(), e);
            return "";
        }
    }
}

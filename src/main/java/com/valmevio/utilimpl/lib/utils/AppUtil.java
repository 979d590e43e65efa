/*
 * Each getter does a fresh PackageManager lookup of this app's package with flags 0, so nothing is
 * cached between calls.
 */
package com.valmevio.utilimpl.lib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's version from its package info; "" and 0 when it cannot be read.
 */
public class AppUtil {

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // A package that has no versionName gets the same "" fallback as a failed lookup.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is logged and turned into null, and both getters map that null to their
            // fallbacks.
            e.printStackTrace();
            return null;
        }
    }
}

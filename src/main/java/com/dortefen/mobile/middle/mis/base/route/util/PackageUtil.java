/*
 * isNewVersion compares the installed version name and code with the pair that updateVersion last
 * stored in shared preferences. Only updateVersion writes them, so until it runs every check
 * reports a new version.
 */
package com.dortefen.mobile.middle.mis.base.route.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

/**
 * Tells whether the app version changed since the route tables were last scanned.
 */
public class PackageUtil {

    public static boolean isNewVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Without package info the version cannot be compared, so the check errs toward reporting
        // new.
        if (info == null) {
            return true;
        }
        SharedPreferences sp = context.getSharedPreferences(Consts.SP_CACHE_NAME, Context.MODE_PRIVATE);
        // The defaults null and -1 make a first run, with nothing stored, count as new; a change
        // in either value is enough.
        return !TextUtils.equals(info.versionName, sp.getString(Consts.LAST_VERSION_NAME_KEY, null))
                || info.versionCode != sp.getInt(Consts.LAST_VERSION_CODE_KEY, -1);
    }

    public static void updateVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        if (info == null) {
            return;
        }
        context.getSharedPreferences(Consts.SP_CACHE_NAME, Context.MODE_PRIVATE).edit()
                .putString(Consts.LAST_VERSION_NAME_KEY, info.versionName)
                .putInt(Consts.LAST_VERSION_CODE_KEY, info.versionCode)
                .apply();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            RLog.e("package info not found", e);
            return null;
        }
    }
}

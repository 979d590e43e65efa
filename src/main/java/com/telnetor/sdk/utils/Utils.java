/*
 * Static helpers for device and app facts and for money text; formatMoney and fromatNumber pass
 * the value through Double.toString into BigDecimal, so the decimal the double prints as, not its
 * binary value, is what gets rounded or trimmed.
 */
package com.telnetor.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 设备与应用信息、金额格式。The app values come from SDKApp; before a page has set it (or after
 * release) they are empty.
 */
public class Utils {

    /**
     * 设备标识（ANDROID_ID）
     */
    public static String getPhoneSign() {
        Context app = SDKApp.getApp();
        if (app == null) {
            return "";
        }
        return Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPackageName() {
        Context app = SDKApp.getApp();
        return app == null ? "" : app.getPackageName();
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    public static String getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    private static PackageInfo getPackageInfo() {
        Context app = SDKApp.getApp();
        if (app == null) {
            return null;
        }
        try {
            // Flags 0 are enough here, since only the basic fields versionName and versionCode are
            // read.
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Two decimals, rounded half up: 12.5 gives "12.50", 0 gives "0.00".
     */
    public static String formatMoney(double money) {
        // E.g. 2.675 is 2.67499... in binary, but Double.toString gives "2.675", which rounds half
        // up to "2.68".
        return new BigDecimal(Double.toString(money)).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Without trailing zeros: 100.0 gives "100", 12.50 gives "12.5".
     */
    public static String fromatNumber(double number) {
        // toPlainString avoids exponent form: 1.0E7 strips to 1E+7 but prints as "10000000".
        return new BigDecimal(Double.toString(number)).stripTrailingZeros().toPlainString();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service, the network counts as unavailable.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null; a network that exists but is not connected also counts as
        // unavailable.
        return info != null && info.isConnected();
    }
}

/*
 * Collects device, app, network and locale facts as strings for passport requests. Most getters
 * wrap their system-service call in try/catch, or pass Build fields through safe, so a missing
 * service or a null field turns into an empty string. Locale and time-zone values come straight
 * from the defaults. The class also holds file-based root and Build-based emulator heuristics, an
 * MD5 hex helper, and soft-keyboard show/hide calls that swallow failures.
 */
package com.dortefen.loginsdk.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dortefen.loginsdk.login.LoginSetting;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device facts sent with the passport requests (the fingerprint template) and keyboard helpers.
 * Every getter answers "" instead of failing.
 */
public class DeviceUtils {

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        return "";
    }

    public static String getModel() {
        return safe(Build.MODEL);
    }

    public static String getBrand() {
        return safe(Build.BRAND);
    }

    public static String getOsVersion() {
        return safe(Build.VERSION.RELEASE);
    }

    public static String getDeivceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getDisplayHxW(Context context) {
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Height comes first, so a 1080-wide, 2340-high screen gives "2340x1080".
            return metrics.heightPixels + "x" + metrics.widthPixels;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getApplicationName(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // loadLabel returns a CharSequence, and valueOf turns it into a String.
            return String.valueOf(info.loadLabel(context.getPackageManager()));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getVersionName(Context context) {
        try {
            // Flags 0 asks only for basic package info. A missing package throws
            // NameNotFoundException, which the catch turns into "".
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return safe(info.versionName);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getApplicationId(Context context) {
        try {
            return context.getPackageName();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getSimOperatorType(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getSimOperator gives the MCC+MNC digits. A null manager throws a
            // NullPointerException, which the catch also turns into "".
            return safe(tm.getSimOperator());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCPUSerial() {
        return "";
    }

    public static String getDeviceMemory(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            // totalMem is in bytes and is sent as a decimal string.
            return String.valueOf(info.totalMem);
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidID(Context context) {
        try {
            return safe(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint("MissingPermission")
    public static String getWifiSSID(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            // The SSID is passed on exactly as the platform returns it, including any surrounding
            // quotes.
            return info != null ? safe(info.getSSID()) : "";
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint("MissingPermission")
    public static String getWifiIPAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ip = wm.getConnectionInfo().getIpAddress();
            // The int holds the address with its first octet in the lowest byte, so 0x0101A8C0
            // becomes 192.168.1.1. The >> shift is arithmetic, but the & 0xff mask drops the
            // copied sign bits.
            return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Non-empty when the device looks like an emulator: the build fingerprint or model names it.
     */
    public static String getEmulatorMsg(Context context) {
        // safe turns null Build fields into empty strings, so startsWith and contains cannot
        // throw.
        String fingerprint = safe(Build.FINGERPRINT);
        String model = safe(Build.MODEL);
        // A fingerprint starting with "generic", or a model such as "Android SDK built for x86",
        // triggers the result, and the message echoes both values.
        if (fingerprint.startsWith("generic") || model.contains("Emulator") || model.contains("Android SDK built for")) {
            return "fingerprint:" + fingerprint + ",model:" + model;
        }
        return "";
    }

    public static boolean isDeviceRoot() {
        // Only these three fixed su locations are checked, and the first one that exists returns
        // true.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNetworkAvailable() {
        return NetworkUtil.isNetworkAvailable();
    }

    /**
     * "PSDK-A/<sdk version> (<os>; <model>) clientType"; clientType is replaced per request.
     */
    public static String getPassportUserAgent() {
        return "PSDK-A/2.4.3.26 (Android " + getOsVersion() + "; " + getModel() + ") clientType "
                + (LoginSetting.appId == null ? "" : LoginSetting.appId);
    }

    public static String encryptionMD5(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] out = digest.digest(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : out) {
                // Masking gives an int from 0 to 255, printed as two lowercase hex digits, so an
                // MD5 digest yields 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static void hideSoftInputFromWindow(Activity activity) {
        // Without a focused view there is no window token, so nothing is hidden.
        if (activity == null || activity.getCurrentFocus() == null) {
            return;
        }
        hideSoftInputFromWindow(activity, activity.getCurrentFocus().getWindowToken());
    }

    public static void hideSoftInputFromWindow(Context context, IBinder windowToken) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flags 0 puts no condition on hiding. Exceptions are swallowed, so keyboard handling
            // never breaks the caller.
            imm.hideSoftInputFromWindow(windowToken, 0);
        } catch (Exception ignored) {
        }
    }

    public static void showSoftInput(Context context, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT is a soft request that the system may ignore. The view normally needs
            // focus for the keyboard to appear.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ignored) {
        }
    }

    /**
     * The Build and system-service getters use this, so null values become "".
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }
}

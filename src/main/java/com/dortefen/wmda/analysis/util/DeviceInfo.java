package com.dortefen.wmda.analysis.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.dortefen.wmda.analysis.DataAnalysisApi;

import java.util.UUID;

/**
 * 设备与运行信息。隐私协议通过前（privacyGranted 为 false）不读取 Android ID 和运营商。
 */
public final class DeviceInfo {

    public static volatile boolean privacyGranted = false;

    private static volatile String pageId = "";

    private DeviceInfo() {
    }

    /**
     * 屏幕分辨率，形如 "1080*1920"
     */
    public static String getResolution(Context context) {
        if (context == null) {
            return "";
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    public static String getDeviceId(Context context) {
        if (context == null || !privacyGranted) {
            return "";
        }
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppVersion(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 网络类型："wifi"、"mobile"、其他类型名（小写），无连接时为 "none"
     */
    public static String getApn(Context context) {
        if (context == null) {
            return "none";
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "mobile";
            }
            String name = info.getTypeName();
            return name == null ? "unknown" : name.toLowerCase();
        } catch (Exception e) {
            return "none";
        }
    }

    public static String getOperator() {
        Context context = DataAnalysisApi.getApplicationContext();
        if (context == null || !privacyGranted) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String name = tm == null ? null : tm.getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static String newSessionId() {
        return UUID.randomUUID().toString();
    }

    public static String newActionId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 当前页面（最近一次 trackPageView 的页面），事件带上它
     */
    public static String getPageId() {
        return pageId;
    }

    public static void setPageId(String id) {
        pageId = id == null ? "" : id;
    }
}

/*
 * Holds process-wide call state in static fields (application context, screen size, system bar
 * heights), which initialize fills in while also starting AppLifeCycleHelper. ToastUtil,
 * WRTCNetworkUtil and the preference methods read context and do nothing while it is null, so
 * initialize must run first. The other methods derive values: foreground detection, clock strings,
 * sized image URLs and dp to pixels.
 */
package com.dortefen.android.wrtckit.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.List;
import java.util.Locale;

/**
 * 音视频通话环境：context、屏幕尺寸、本地参数
 */
public class WRTCEnvi {

    public static Context context;
    public static int screenWidth;
    public static int screenHeight;
    public static int statusBarHeight;
    public static int navigationBarHeight;

    private static final String PREFS_NAME = "wrtc_kit";

    /**
     * Keeps the application context and measures the screen. Runs on every init, so a new
     * application context replaces the old one.
     */
    public static void initialize(Context ctx) {
        if (ctx == null) {
            return;
        }
        // The application context is kept so that a static field does not hold an Activity; ctx
        // itself is used only when it has no application context.
        context = ctx.getApplicationContext() == null ? ctx : ctx.getApplicationContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        statusBarHeight = dimenByName("status_bar_height");
        navigationBarHeight = dimenByName("navigation_bar_height");
        if (context instanceof Application) {
            AppLifeCycleHelper.init((Application) context);
        }
    }

    /**
     * Looks up a platform dimension by name; getIdentifier returns 0 when the system has none, and
     * then the height is 0.
     */
    private static int dimenByName(String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Whether an activity of the app is showing.
     */
    public static boolean appIsForeground() {
        // The activity count answers first. Otherwise, the process whose name equals the package
        // name decides, by whether it has foreground importance.
        if (AppLifeCycleHelper.isForeground()) {
            return true;
        }
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (TextUtils.equals(process.processName, context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * 65 gives "01:05", 3725 gives "01:02:05".
     */
    public static String secondsToClockTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // For 3725, 3725 % 3600 is 125, and 125 / 60 is 2 minutes. Hours are not capped, so 360000
        // gives 100:00:00. Locale.US keeps the digits ASCII.
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    /**
     * Adds the wanted size to an image URL: "a/b.png" gives "a/b.png?h=H&w=W", a URL that already
     * has a query gets "&h=H&w=W". An empty URL gives "".
     */
    public static String makeUpUrl(String url, int h, int w) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int sepIndex = url.lastIndexOf('/');
        int questionMarkIndex = url.lastIndexOf('?');
        // '&' is chosen only when the last '?' lies after the last '/'. lastIndexOf gives -1 when
        // a character is absent, so with neither character, -1 < -1 is false and '?' is used.
        return sepIndex < questionMarkIndex ? url + "&h=" + h + "&w=" + w : url + "?h=" + h + "&w=" + w;
    }

    public static int dipToPixel(float dip) {
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        // Adding 0.5 before truncating rounds a non-negative result to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5, so 28. Without context, the system resources' density is
        // used.
        return (int) (dip * res.getDisplayMetrics().density + 0.5f);
    }

    /**
     * A stored flag, or def when none is stored. Only Boolean, Integer, Long and String values
     * are kept.
     */
    public static Object getParam(String key, Object def) {
        if (context == null) {
            return def;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key returns def. Otherwise the getter is chosen by def's type, so def must
        // match the stored type, since SharedPreferences throws ClassCastException on a mismatch.
        // A null def or a def of any other type reads a String.
        if (!sp.contains(key)) {
            return def;
        }
        if (def instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) def);
        } else if (def instanceof Integer) {
            return sp.getInt(key, (Integer) def);
        } else if (def instanceof Long) {
            return sp.getLong(key, (Long) def);
        }
        return sp.getString(key, def == null ? null : String.valueOf(def));
    }

    public static void setParam(String key, Object value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Other types are stored as their String.valueOf text, so a Float comes back from
            // getParam as a String. A null value removes the key, so getParam then returns def.
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        editor.apply();
    }
}

package com.android.gmacs.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen and context values of the chat UI kit, read once by initialize (IM setup at app start).
 */
public class UIKitEnvi {

    /**
     * The application context.
     */
    public static Context appContext;
    /**
     * Same as appContext; kept for the callers that read it under this name.
     */
    public static Context globalContext;
    public static int screenWidth;
    public static int screenHeight;
    public static float density;
    public static int statusBarHeight;
    public static int navigationBarHeight;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        globalContext = appContext;
        Resources resources = appContext.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Portrait values: width is the shorter side.
        screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
        density = metrics.density;
        statusBarHeight = dimension(resources, "status_bar_height");
        navigationBarHeight = dimension(resources, "navigation_bar_height");
    }

    private static int dimension(Resources resources, String name) {
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}

/*
 * Builds the map of constants for JS on each getConstants call. It reads the full display size
 * from getRealMetrics and looks up the status and navigation bar heights as Android system dimen
 * resources. Every size is divided by the display density to turn pixels into dp.
 */
package com.dortefen.rn.support.module;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dortefen.rn.base.ReactApplicationContextWrapper;
import com.dortefen.rn.base.WubaReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen sizes JS cannot get from Dimensions (the real window with system bars, the status bar and
 * the soft menu bar), as constants in dp.
 */
public class ExtraDimensions extends WubaReactContextBaseJavaModule {

    public ExtraDimensions(ReactApplicationContextWrapper reactContext) {
        super(reactContext);
    }

    @Override
    public Map<String, Object> getConstants() {
        Context context = getContext();
        Map<String, Object> constants = new HashMap<>();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics counts the system bars too, unlike getMetrics; for example, 1080 px wide
        // at density 3.0 gives REAL_WINDOW_WIDTH 360.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        float density = metrics.density;
        float statusBarHeight = dimension(context.getResources(), "status_bar_height") / density;
        float softMenuBarHeight = dimension(context.getResources(), "navigation_bar_height") / density;
        constants.put("REAL_WINDOW_HEIGHT", metrics.heightPixels / density);
        constants.put("REAL_WINDOW_WIDTH", metrics.widthPixels / density);
        constants.put("STATUS_BAR_HEIGHT", statusBarHeight);
        constants.put("SOFT_MENU_BAR_HEIGHT", softMenuBarHeight);
        constants.put("SMART_BAR_HEIGHT", 0f);
        return constants;
    }

    private static float dimension(Resources resources, String name) {
        // getIdentifier returns 0 when the platform has no dimen of that name, so a missing bar
        // height becomes 0 instead of a failed resource lookup.
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}

package com.dortefen.rn.utils;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dortefen.rn.common.log.WubaRNLogger;

/**
 * Status bar look of an RN page, from the protocol's config.
 */
public final class StatusBarUtils {
    private StatusBarUtils() {
    }

    /**
     * @param color       status bar colour ("#RRGGBB"); empty keeps the current one, a bad value is
     *                    logged and ignored
     * @param darkText    dark status bar icons (for a light bar)
     * @param immerse     lay the content out under the status bar
     */
    public static void setStatusBarMode(Activity activity, String color, boolean darkText, boolean immerse) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (!TextUtils.isEmpty(color)) {
            try {
                window.setStatusBarColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                WubaRNLogger.e(e);
            }
        }
        int flags = window.getDecorView().getSystemUiVisibility();
        flags = darkText ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (immerse) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }
}

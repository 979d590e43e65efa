package com.valmevio.collegernimpl.kit.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The status bar of an RN container page, as its jump protocol's setting asks.
 */
public final class StatusBarUtil {
    private StatusBarUtil() {
    }

    /**
     * @param fullScreen  hide the status bar
     * @param headerImage the page's header image goes under a transparent status bar
     * @param darkMode    dark status bar icons
     * @param color       status bar colour (unless headerImage)
     */
    public static void setStatusBarStyle(Activity activity, boolean fullScreen, boolean headerImage, boolean darkMode, int color) {
        Window window = activity.getWindow();
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int flags = View.SYSTEM_UI_FLAG_VISIBLE;
        if (headerImage) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.setStatusBarColor(color);
        }
        if (darkMode) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }
}

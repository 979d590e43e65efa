/*
 * Window-level display changes for a given activity, plus a dp-to-pixel conversion.
 */
package com.valmevio.weblib.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.view.WindowManager;

/**
 * 屏幕设置：常亮、亮度、尺寸换算
 */
public class ScreenUtil {

    public static void keepScreenOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * @param brightness 0–255
     */
    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Clamps to 0–255, then maps to the window's 0.0–1.0 range: 128 gives about 0.502, and -5
        // gives 0.
        lp.screenBrightness = Math.max(0, Math.min(255, brightness)) / 255f;
        activity.getWindow().setAttributes(lp);
    }

    public static int dpToPx(int dp) {
        // Uses the system density, so no Context is needed: 10 dp at density 2.75 is 27.5, which
        // rounds to 28 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}

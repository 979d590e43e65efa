/*
 * Returns the display width in pixels from the context's metrics.
 */
package com.telnetor.sdk.utils;

import android.content.Context;

/**
 * 屏幕尺寸
 */
public class DisplayUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

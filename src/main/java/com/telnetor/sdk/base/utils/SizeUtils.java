/*
 * Converts dp to whole pixels using the screen density.
 */
package com.telnetor.sdk.base.utils;

import android.content.Context;

/**
 * 尺寸转换
 */
public class SizeUtils {

    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to nearest: 10dp at density 2.75 gives 27.5, then 28.
        return (int) (dpValue * scale + 0.5f);
    }
}

/*
 * Converts dp to whole pixels by density, adding 0.5 to round: 1.3 dp at 1.5 gives 2.
 */
package com.dortefen.rn.utils;

import android.content.Context;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}

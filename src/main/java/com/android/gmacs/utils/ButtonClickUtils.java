package com.android.gmacs.utils;

import android.os.SystemClock;

/**
 * Suppresses repeat taps with static state shared by all callers. The same view ID within 1000 ms
 * of the last accepted click counts as a repeat.
 */
public class ButtonClickUtils {


    private static long lastClickTime;
    private static int lastClickViewId = -1;

    public static  boolean isFastDoubleClick(int viewId) {
        long time = SystemClock.uptimeMillis();
        long timeDifference = time - lastClickTime;
        // A rejected click leaves the stored time unchanged, so the window is measured from the
        // last accepted click. A different view ID is always accepted.
        if (viewId == lastClickViewId && timeDifference < 1000) {
            return true;
        }
        lastClickTime = time;
        lastClickViewId = viewId;
        return false;
    }

}

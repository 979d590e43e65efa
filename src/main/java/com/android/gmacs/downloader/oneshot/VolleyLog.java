/*
 * Formats and logs messages under the "Volley" tag. Debug lines are formatted and logged only
 * while DEBUG is set; errors always are.
 */
package com.android.gmacs.downloader.oneshot;

import com.common.gmacs.utils.GLog;

/**
 * Log of the request library, through GLog.
 */
public class VolleyLog {
    public static final String TAG = "Volley";
    /**
     * Can be changed at run time. Request.addMarker goes through d, so this flag switches request
     * tracing on and off.
     */
    public static boolean DEBUG = false;

    public static void d(String format, Object... args) {
        if (DEBUG) {
            GLog.d(TAG, String.format(format, args));
        }
    }

    public static void e(String format, Object... args) {
        GLog.e(TAG, String.format(format, args));
    }
}

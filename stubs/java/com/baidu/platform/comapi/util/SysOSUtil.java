/* Stand-in for the Baidu map SDK's SysOSUtil (the SDK is not served by a registry here). */
package com.baidu.platform.comapi.util;

import android.content.res.Resources;

public class SysOSUtil {
    private static final SysOSUtil INSTANCE = new SysOSUtil();

    public static SysOSUtil getInstance() {
        return INSTANCE;
    }

    public int getDensityDPI() {
        return Resources.getSystem().getDisplayMetrics().densityDpi;
    }
}

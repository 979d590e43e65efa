/*
 * Loads the native yuv library at most once per process, using a class-level lock around the
 * loaded flag.
 */
package com.zenvelor.yuv;

import com.zenvelor.core.util.LogUtils;

public class YUVLoader {
    public static boolean loaded = false;

    public static void loadLibrariesOnce() {
        try {
            synchronized (YUVLoader.class) {
                if (!loaded) {
                    System.loadLibrary("yuv");
                    loaded = true;
                }
            }
        } catch (UnsatisfiedLinkError e) {
            // A failed load is only logged. Because loaded stays false, a later call tries again.
            LogUtils.e("YUVLoader", "load yuv library failed: " + e.getMessage());
        }
    }
}

/*
 * Loads the native "wffmpeg" library under a class lock, skipping the load once an earlier call
 * has succeeded.
 */
package com.zenvelor.ffmpegloader;

public class FFmpegLoader {

    public static boolean isLoader = false;

    public static void loadLibrariesOnce() throws UnsatisfiedLinkError {
        try {
            synchronized (FFmpegLoader.class) {
                try {
                    if (!isLoader) {
                        System.loadLibrary("wffmpeg");
                        // Set only after a successful load, so a failed load is tried again on the
                        // next call.
                        isLoader = true;
                    }
                } catch (UnsatisfiedLinkError e) {
                    throw e;
                }
            }
        } catch (UnsatisfiedLinkError e) {
            throw e;
        }

    }


}

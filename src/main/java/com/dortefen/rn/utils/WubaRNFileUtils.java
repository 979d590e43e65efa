package com.dortefen.rn.utils;

import java.io.File;

public final class WubaRNFileUtils {
    private WubaRNFileUtils() {
    }

    /**
     * Size in bytes of a file, or of everything under a directory.
     */
    public static double getFileSizes(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        double size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSizes(child);
            }
        }
        return size;
    }
}

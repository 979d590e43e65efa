/*
 * Maps a null string to "" and returns any other value unchanged.
 */
package com.dortefen.actionlog.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}

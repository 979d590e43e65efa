package com.dortefen.rn.utils;

/**
 * Facts about the SDK build. IS_SNAPSHOT: a development (snapshot) build, which adds debug-only
 * native modules; set with the system property jiuyetong.rn.snapshot=true, off by default.
 */
public final class EnvironmentUtils {
    public static final boolean IS_SNAPSHOT = Boolean.getBoolean("jiuyetong.rn.snapshot");

    private EnvironmentUtils() {
    }
}

/*
 * Logging here does not depend on the initialized flag: log, start and write all send whether or
 * not init was called.
 */
package com.dortefen.loginsdk.actionlog;

import java.util.Map;

/**
 * Shortcuts for events without params, or with a ready map.
 */
public class ActionLogStarter {
    /**
     * The flag is volatile, so a value set by init on one thread is seen by isInitialized on
     * another.
     */
    private static volatile boolean initialized;

    public static void init() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void log(long actionId) {
        ActionLogBuilder.create(actionId).send();
    }

    public static void start(long actionId) {
        log(actionId);
    }

    public static void write(long actionId) {
        log(actionId);
    }

    public static void start(long actionId, Map<String, String> params) {
        ActionLogBuilder.create(actionId).addParams(params).send();
    }
}

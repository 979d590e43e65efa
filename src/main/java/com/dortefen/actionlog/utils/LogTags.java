/*
 * Builds a log tag by putting "actionlog_" before the simple class name, e.g. LogPrinter gives
 * "actionlog_LogPrinter".
 */
package com.dortefen.actionlog.utils;

/**
 * actionlog日志的统一 tag 前缀
 */
public final class LogTags {

    private static final String PREFIX = "actionlog_";

    private LogTags() {
    }

    public static String getTag(Class<?> cls) {
        return PREFIX + cls.getSimpleName();
    }
}

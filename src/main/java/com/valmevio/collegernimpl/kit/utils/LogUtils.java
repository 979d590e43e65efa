/*
 * Routes logging through the Logger library using a single pretty-format adapter. init builds that
 * adapter with thread info, one method line at offset 1 and the "WubaRN" tag, and the flag passed
 * to init decides whether it logs. Each public log method calls attachAdapter first and does
 * nothing until init has run.
 */
package com.valmevio.collegernimpl.kit.utils;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

public class LogUtils {

    private static AndroidLogAdapter logAdapter;

    /**
     * Calling init again replaces the adapter, and the next log call attaches the new one.
     */
    public static void init(final boolean isLoggable) {
        FormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(true)  // whether to show thread info or not
                .methodCount(1)         // how many method line to show
                .methodOffset(1)
                .tag("WubaRN")   // Custom tag for each log
                .build();
        // isLoggable ignores both priority and tag, so the init flag turns every level on or off
        // together.
        logAdapter = new AndroidLogAdapter(formatStrategy) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return isLoggable;
            }
        };
    }

    public static void d(String message, Object... args) {
        if (attachAdapter()) {
            Logger.d(message, args);
        }
    }

    /**
     * Debug level log.
     */
    public static void d(Object object) {
        if (attachAdapter()) {
            Logger.d(object);
        }
    }

    public static void e(String message, Object... args) {
        if (attachAdapter()) {
            Logger.e(null, message, args);
        }
    }

    public static void e(Throwable throwable, String message, Object... args) {
        if (attachAdapter()) {
            Logger.e(throwable, message, args);
        }
    }

    public static void e(Exception exception) {
        if (attachAdapter()) {
            Logger.e(exception, "", new Object[]{null});
        }
    }

    public static void e(Throwable throwable) {
        if (attachAdapter()) {
            Logger.e(throwable, "", new Object[]{null});
        }
    }

    public static void i(String message, Object... args) {
        if (attachAdapter()) {
            Logger.i(message, args);
        }
    }

    public static void w(String message, Object... args) {
        if (attachAdapter()) {
            Logger.w(message, args);
        }
    }

    /**
     * Formats the given json content and print it
     *
     * @param json the json content
     */
    public static void json(String json) {
        if (attachAdapter()) {
            Logger.json(json);
        }
    }

    /**
     * Formats the given xml content and print it
     *
     * @param xml the xml content
     */
    public static void xml(String xml) {
        if (attachAdapter()) {
            Logger.xml(xml);
        }
    }

    /**
     * Clears every adapter registered on the global Logger and re-adds this one on each call, so
     * output goes only through this adapter even if other code added its own; it returns false
     * before init.
     */
    private static boolean attachAdapter() {
        if (logAdapter != null) {
            Logger.clearLogAdapters();
            Logger.addLogAdapter(logAdapter);
            return true;
        }
        return false;
    }
}

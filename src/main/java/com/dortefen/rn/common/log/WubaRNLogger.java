/*
 * Wraps the orhanobut Logger so that one static adapter, set in init, gates every call. init
 * builds a pretty format under the tag WubaRN that shows thread info and one stack frame, and it
 * stores an adapter only when logging is asked for. Each logging method then calls
 * isLogAdapterAvailable, which installs that adapter as Logger's only one before forwarding the
 * message. Calls made before init(true), or after only init(false), do nothing.
 */
package com.dortefen.rn.common.log;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

public class WubaRNLogger {
    /**
     * Null until init(true); whether it is set is the switch every logging method checks.
     */
    private static AndroidLogAdapter mLogAdapter;

    public static void init(final boolean isLoggable) {
        FormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(true)
                .methodCount(1)
                .methodOffset(1)
                .tag("WubaRN")
                .build();
        // With false nothing is assigned, so an adapter stored by an earlier call stays in place;
        // inside this branch isLoggable is true, so the adapter accepts every priority and tag.
        if (isLoggable) {
            mLogAdapter = new AndroidLogAdapter(formatStrategy) {
                @Override
                public boolean isLoggable(final int priority, final String tag) {
                    return isLoggable;
                }
            };
        }
    }

    public static void d(String message, Object... args) {
        if (isLogAdapterAvailable()) {
            Logger.d(message, args);
        }
    }

    public static void d(Object object) {
        if (isLogAdapterAvailable()) {
            Logger.d(object);
        }
    }

    public static void e(String message, Object... args) {
        if (isLogAdapterAvailable()) {
            // Passes a null throwable so only the formatted message is printed.
            Logger.e(null, message, args);
        }
    }

    public static void e(Throwable throwable, String message, Object... args) {
        if (isLogAdapterAvailable()) {
            Logger.e(throwable, message, args);
        }
    }

    public static void e(Exception e) {
        if (isLogAdapterAvailable()) {
            Logger.e(e, "");
        }
    }

    public static void e(Throwable throwable) {
        if (isLogAdapterAvailable()) {
            Logger.e(throwable, "");
        }
    }

    public static void i(String message, Object... args) {
        if (isLogAdapterAvailable()) {
            Logger.i(message, args);
        }
    }

    public static void w(String message, Object... args) {
        if (isLogAdapterAvailable()) {
            Logger.w(message, args);
        }
    }

    public static void xml(String xml) {
        if (isLogAdapterAvailable()) {
            Logger.xml(xml);
        }
    }

    public static void json(String json) {
        if (isLogAdapterAvailable()) {
            Logger.json(json);
        }
    }

    private static boolean isLogAdapterAvailable() {
        // Clearing before adding removes any other adapters added to Logger, so each message is
        // printed once, in this format only.
        if (mLogAdapter != null) {
            Logger.clearLogAdapters();
            Logger.addLogAdapter(mLogAdapter);
            return true;
        } else {
            return false;
        }
    }
}

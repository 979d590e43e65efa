package com.dortefen.loginsdk.log;

import com.dortefen.loginsdk.external.ILogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's log entry. Output goes to the logger set by LogInitProcessor while
 * IS_OUTPUT_ANDROID_LOG is on; the last lines are kept in memory for uploadLog.
 */
public class LOGGER {
    public static boolean IS_OUTPUT_ANDROID_LOG = false;

    private static final int MAX_LINES = 200;
    private static final List<String> recent = new ArrayList<>();
    private static volatile ILogger logger = new DefaultLogger();

    public static void setLogger(ILogger newLogger) {
        if (newLogger != null) {
            logger = newLogger;
        }
    }

    /**
     * The last argument is logged as a throwable when it is one; the others are appended.
     */
    public static void d(String tag, Object... args) {
        write(tag, args);
    }

    public static void i(String tag, Object... args) {
        write(tag, args);
    }

    public static void w(String tag, Object... args) {
        write(tag, args);
    }

    public static void e(String tag, Object... args) {
        write(tag, args);
    }

    public static void log(String msg) {
        write(null, new Object[]{msg});
    }

    public static void log(String msg, Throwable throwable) {
        write(null, new Object[]{msg, throwable});
    }

    public static void clearLog() {
        synchronized (recent) {
            recent.clear();
        }
    }

    /**
     * Hands the kept lines to the configured logger under the given time mark.
     */
    public static void uploadLog(String time) {
        List<String> lines;
        synchronized (recent) {
            lines = new ArrayList<>(recent);
        }
        ILogger out = logger;
        for (String line : lines) {
            out.log("[" + time + "] " + line);
        }
    }

    private static void write(String tag, Object[] args) {
        StringBuilder msg = new StringBuilder();
        if (tag != null) {
            msg.append(tag).append(": ");
        }
        Throwable throwable = null;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (i == args.length - 1 && args[i] instanceof Throwable) {
                    throwable = (Throwable) args[i];
                } else {
                    msg.append(args[i]);
                }
            }
        }
        String line = msg.toString();
        synchronized (recent) {
            recent.add(line);
            if (recent.size() > MAX_LINES) {
                recent.remove(0);
            }
        }
        if (!IS_OUTPUT_ANDROID_LOG) {
            return;
        }
        if (throwable != null) {
            logger.log(line, throwable);
        } else {
            logger.log(line);
        }
    }
}

/*
 * Log entries are buffered in a static list that all threads share, and later appended to a daily
 * file. write adds each entry under the class lock and asks for a flush when the buffer holds 50
 * entries; flush holds the same lock while it writes and empties the buffer. Until init sets
 * logDir, entries may go to logcat but are not kept. The crash handler is installed once per
 * process and passes each crash on to the handler it replaced.
 */
package com.dortefen.wblog;

import android.content.Context;
import android.util.Log;

import com.dortefen.wblog.log.InnerLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's log file. Entries are kept in memory and appended to files/wlog/wlog-yyyyMMdd.log on
 * flush, or once BUFFER_SIZE entries are waiting. An uncaught exception is written as a crash
 * entry and flushed before the previous handler runs. Nothing is kept before init.
 */
public class WLog {
    public static final int WLOG_CATE_DEFAULT = 1;
    public static final int WLOG_CATE_CRASH = 2;

    private static final int BUFFER_SIZE = 50;
    private static final String LOG_DIR = "wlog";

    /**
     * Guarded by the WLog class lock: write adds to it inside a synchronized block, and flush is
     * static synchronized.
     */
    private static final List<String> buffer = new ArrayList<>();
    private static WLogConfig config = new WLogConfig.Builder().build();
    private static File logDir;
    private static String userInfo = "";
    private static boolean crashHandlerSet;

    public static void init(Context context) {
        init(context, new WLogConfig.Builder().build());
    }

    public static synchronized void init(Context context, WLogConfig logConfig) {
        config = logConfig;
        logDir = new File(context.getFilesDir(), LOG_DIR);
        if (!logDir.exists() && !logDir.mkdirs()) {
            InnerLogger.log("WLog", "can not create " + logDir);
        }
        // Without this flag, a second init would wrap WLog's own handler, and each crash would be
        // written twice.
        if (!crashHandlerSet) {
            crashHandlerSet = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    // This goes through write, so the entry is kept only because init has already
                    // set logDir; the flush then writes it before the previous handler can end the
                    // process.
                    e("WLog", WLOG_CATE_CRASH, "crash in " + thread.getName() + "\n" + Log.getStackTraceString(throwable));
                    flush();
                    if (previous != null) {
                        previous.uncaughtException(thread, throwable);
                    }
                }
            });
        }
    }

    /**
     * Written at the start of every entry from now on, e.g. the user id.
     */
    public static synchronized void saveUserInfo(String info) {
        userInfo = info == null ? "" : info;
    }

    public static void d(String tag, int cate, String message) {
        write("D", tag, cate, message);
    }

    public static void i(String tag, int cate, String message) {
        write("I", tag, cate, message);
    }

    public static void e(String tag, int cate, String message) {
        write("E", tag, cate, message);
    }

    private static void write(String level, String tag, int cate, String message) {
        if (config.isDebugLogEnable()) {
            Log.println("E".equals(level) ? Log.ERROR : "I".equals(level) ? Log.INFO : Log.DEBUG, tag, String.valueOf(message));
        }
        boolean full;
        // Only the add and the size check hold the lock. flush runs after the lock is released and
        // takes the lock again, so the same flush may also write entries that other threads added
        // in between.
        synchronized (WLog.class) {
            if (logDir == null) {
                return;
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // An entry reads time, then e.g. "E/Net [2] [uid42] message"; userInfo is read under
            // the same lock that saveUserInfo holds.
            buffer.add(time + " " + level + "/" + tag + " [" + cate + "] [" + userInfo + "] " + message);
            full = buffer.size() >= BUFFER_SIZE;
        }
        if (full) {
            flush();
        }
    }

    /**
     * Appends the waiting entries to today's file.
     */
    public static synchronized void flush() {
        if (logDir == null || buffer.isEmpty()) {
            return;
        }
        // The name uses the date at flush time, so entries buffered before midnight and flushed
        // after it go into the next day's file.
        File file = new File(logDir, "wlog-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            for (String line : buffer) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (IOException e) {
            InnerLogger.log("WLog", "flush failed: " + e.getMessage());
        } finally {
            // Cleared in finally, so after a failed write the waiting entries are dropped, not
            // kept for the next flush.
            buffer.clear();
        }
    }
}

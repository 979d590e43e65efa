/*
 * Wraps android.util.Log with a console switch and keeps a bounded in-memory history of error and
 * native lines. d and i write only while consoleLoggable is true. e and nativeLog always write and
 * also call record, which appends to the shared list under its lock. getRecords copies matching
 * entries out under the same lock, so readers get a snapshot that later logging cannot change.
 */
package com.common.gmacs.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 微聊日志。consoleLoggable 为 false 时 d/i 不输出；e 与 nativeLog 总是输出，
 * 并记入最近日志（最多 500 条），日志上报命令从中按时间取。
 */
public class GLog {

    /**
     * Volatile so a change made on one thread is seen by logging calls on other threads without
     * locking.
     */
    public static volatile boolean consoleLoggable = false;

    private static final String NATIVE_TAG = "[WCHAT]";
    private static final int MAX_RECORDS = 500;
    /**
     * Kept oldest first and guarded by synchronizing on the list itself in both record and
     * getRecords.
     */
    private static final LinkedList<Record> records = new LinkedList<>();

    /**
     * 一条记下的日志：时间（毫秒）与内容。
     */
    public static class Record {
        public final long time;
        public final String line;

        Record(long time, String line) {
            this.time = time;
            this.line = line;
        }
    }

    private static void record(String tag, String msg) {
        synchronized (records) {
            // Evicts the oldest entry before adding, so the list never exceeds MAX_RECORDS: the
            // 501st line removes the first.
            if (records.size() >= MAX_RECORDS) {
                records.removeFirst();
            }
            // The stored line is the tag, a space, then the message, e.g. "CloseUtil close failed:
            // x".
            records.add(new Record(System.currentTimeMillis(), tag + " " + msg));
        }
    }

    /**
     * 时间在 [startMillis, endMillis] 内的日志，旧的在前。
     */
    public static List<Record> getRecords(long startMillis, long endMillis) {
        List<Record> result = new ArrayList<>();
        synchronized (records) {
            for (Record record : records) {
                // Both bounds are inclusive, so a record stamped exactly at startMillis or
                // endMillis is kept.
                if (record.time >= startMillis && record.time <= endMillis) {
                    result.add(record);
                }
            }
        }
        return result;
    }

    public static void d(String tag, String msg) {
        if (consoleLoggable) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (consoleLoggable) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        // String.valueOf turns a null msg into "null" instead of failing.
        Log.e(tag, String.valueOf(msg));
        record(tag, String.valueOf(msg));
    }

    public static void nativeLog(String msg) {
        nativeLog(NATIVE_TAG, msg);
    }

    public static void nativeLog(String tag, String msg) {
        // Logs at info level but ignores consoleLoggable, unlike i.
        Log.i(tag, String.valueOf(msg));
        record(tag, String.valueOf(msg));
    }
}

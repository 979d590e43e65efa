/*
 * Tracks named timers in wall-clock milliseconds through one lazily created shared instance.
 * startTimer stores a start time under a name. stopTimer and stopTimeLens remove that entry and
 * return the elapsed time as strings in a LinkedHashMap. Each start is consumed by one stop.
 */
package com.dortefen.actionlog.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 内部使用的计时器，非线程安全的对象
 */
public class TimeTracker {

    private Map<String, Long> startTimes = new HashMap<>();
    private static TimeTracker instance;

    private TimeTracker() {

    }

    public static TimeTracker getInstance() {
        // The lazy creation has no lock.
        if (instance == null) {
            instance = new TimeTracker();
        }
        return instance;
    }

    /**
     * 停止计时器，durationOnly为false时同时返回开始和结束时间
     */
    public LinkedHashMap<String, String> stopTimer(String timerName, boolean durationOnly) {
        LinkedHashMap<String, String> timer = new LinkedHashMap<>();
        // remove consumes the start, so a second stop for the same name, or a stop for an unknown
        // name, returns an empty map.
        Long startTime = startTimes.remove(timerName);
        Long endTime = System.currentTimeMillis();
        if (startTime == null) {
            return timer;
        }
        // For example, a start at 1000 and an end at 1250 give useTime "250". The LinkedHashMap
        // keeps the order useTime, startTime, endTime.
        timer.put("useTime", String.valueOf(endTime - startTime));
        if (!durationOnly) {
            timer.put("startTime", String.valueOf(startTime));
            timer.put("endTime", String.valueOf(endTime));
        }
        return timer;
    }

    /**
     * 启动计数器
     */
    public void startTimer(String timerName) {
        // Null or empty names are ignored.
        if (TextUtils.isEmpty(timerName)) {
            return;
        }
        if (startTimes == null) {
            return;
        }
        long startTime = System.currentTimeMillis();
        // Starting a name that is already running overwrites its earlier start time.
        startTimes.put(timerName, startTime);
    }

    /**
     * 停止计时器（仅统计从打开到关闭的时间间隔）
     */
    public LinkedHashMap<String, String> stopTimeLens(String timerName) {
        LinkedHashMap<String, String> timer = new LinkedHashMap<>();
        Long startTime = startTimes.remove(timerName);
        Long endTime = System.currentTimeMillis();
        if (startTime == null) {
            return timer;
        }
        timer.put("tz_timelens", String.valueOf(endTime - startTime));
        return timer;
    }
}

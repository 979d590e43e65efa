/*
 * Keeps an in-memory list of the 200 most recent SDK analytics events and can also echo each one
 * to the debug log. The three entry points build an event string and all pass it to record. Client
 * events get a user@source prefix and native reports get a native_ code. record formats the
 * params, appends the line under a lock on the list and drops the oldest entry once the cap is
 * reached.
 */
package com.common.gmacs.core;

import android.content.Context;

import com.common.gmacs.utils.GLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * SDK 内部埋点：事件记入最近事件列表（最多 200 条），开启日志时同时打印。
 */
final class DataAnalysisUtils {

    private static final int MAX_EVENTS = 200;
    private static final List<String> recentEvents = new ArrayList<>();
    /**
     * Set only by init. Being volatile lets record read it on any thread without taking the list
     * lock.
     */
    private static volatile boolean logEnable;

    private DataAnalysisUtils() {
    }

    static void init(Context context, boolean consoleLogEnable) {
        logEnable = consoleLogEnable;
    }

    static void trackEvent(WChatClient client, String event, HashMap<String, String> params) {
        // A null client gives no prefix. Otherwise user u1 with source 2 and event e gives "u1@2
        // e".
        record((client == null ? "" : client.getUserId() + "@" + client.getSource() + " ") + event, params);
    }

    static void trackGlobalEvent(String event, HashMap<String, String> params) {
        record(event, params);
    }

    static void onNativeReport(int type, HashMap<String, String> params) {
        record("native_" + type, params);
    }

    /**
     * 最近记录的事件，旧的在前。
     */
    static List<String> getRecentEvents() {
        synchronized (recentEvents) {
            return new ArrayList<>(recentEvents);
        }
    }

    private static void record(String event, HashMap<String, String> params) {
        String line = event + " " + (params == null ? "{}" : params.toString());
        synchronized (recentEvents) {
            if (recentEvents.size() >= MAX_EVENTS) {
                // Removing before adding keeps the size at most 200; the 201st event evicts index
                // 0.
                recentEvents.remove(0);
            }
            recentEvents.add(line);
        }
        if (logEnable) {
            GLog.d("DataAnalysis", line);
        }
    }
}

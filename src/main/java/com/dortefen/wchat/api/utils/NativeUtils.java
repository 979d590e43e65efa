/*
 * Forwards engine statistics to one settable callback. report copies the volatile field into a
 * local first, so a concurrent setWmdaTraceCallback(null) between the check and the call cannot
 * cause a NullPointerException.
 */
package com.dortefen.wchat.api.utils;

import com.dortefen.wchat.api.Define;

import java.util.HashMap;

/**
 * 引擎上报统计数据的出口。
 */
public class NativeUtils {

    private static volatile Define.WmdaTraceCallback wmdaTraceCallback;

    public static void setWmdaTraceCallback(Define.WmdaTraceCallback callback) {
        wmdaTraceCallback = callback;
    }

    /**
     * 没有设置回调时丢弃。
     */
    public static void report(int type, HashMap<String, String> params) {
        Define.WmdaTraceCallback callback = wmdaTraceCallback;
        if (callback != null) {
            callback.onReport(type, params);
        }
    }
}

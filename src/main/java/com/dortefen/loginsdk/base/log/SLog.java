package com.dortefen.loginsdk.base.log;

import androidx.annotation.Keep;

/**
 * Log entry of the base module; BridgeInitProcessor injects a bridge into LOGGER. Nothing is
 * written before inject.
 */
@Keep
public class SLog {
    private static SLogBridge bridge;

    @Keep
    public interface SLogBridge {
        void d(String tag, String msg);

        void d(String tag, String msg, Throwable tr);
    }

    public static void inject(SLogBridge logBridge) {
        bridge = logBridge;
    }

    public static void d(String tag, String msg) {
        SLogBridge b = bridge;
        if (b != null) {
            b.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        SLogBridge b = bridge;
        if (b != null) {
            b.d(tag, msg, tr);
        }
    }
}

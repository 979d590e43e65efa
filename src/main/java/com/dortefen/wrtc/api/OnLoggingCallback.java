package com.dortefen.wrtc.api;

import java.util.Map;

/**
 * Receives the SDK's log lines and its tracking events.
 */
public interface OnLoggingCallback {

    void onLogCallBack(String log);

    void onLogEventCallBack(Map<String, String> logvaluemap);
}

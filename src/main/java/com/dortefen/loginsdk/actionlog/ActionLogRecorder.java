package com.dortefen.loginsdk.actionlog;

import com.dortefen.loginsdk.external.Request;

/**
 * Records each request the SDK is launched with (event 10195 with the operate code).
 */
public class ActionLogRecorder {
    public static void recordRequest(Request request) {
        if (request == null) {
            return;
        }
        ActionLogBuilder.create(10195L).put("operate", String.valueOf(request.getOperate())).send();
    }
}

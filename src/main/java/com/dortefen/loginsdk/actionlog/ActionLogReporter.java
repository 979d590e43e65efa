/*
 * Sends one event; a null map adds nothing, and null values become empty strings.
 */
package com.dortefen.loginsdk.actionlog;

import java.util.Map;

public class ActionLogReporter {
    public static void report(long actionId, Map<String, String> params) {
        ActionLogBuilder.create(actionId).addParams(params).send();
    }
}

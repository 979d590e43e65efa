/*
 * Base report message that holds the serialized body and an attempt count used for retry
 * decisions.
 */
package com.zenvelor.report.message;

public class ReportPayload {
    int attempts = 0;
    String body = "";

    public void incrementAttempts() {
        attempts++;
    }

    public boolean canRetry() {
        // True when attempts is 0, 1 or 2.
        return attempts <= 2;
    }

    public boolean hasAttempts() {
        return attempts > 0;
    }

    public String getBody() {
        return body;
    }
}

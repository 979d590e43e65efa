/*
 * Holds the retry state of one request: Request.getTimeoutMs reads the current timeout for each
 * attempt, and retry, called after a failed attempt, advances both the count and the timeout on
 * this instance.
 */
package com.dortefen.commoncode.network;

/**
 * Each retry grows the timeout by itself times backoffMultiplier and counts one attempt. Once more
 * than maxNumRetries retries have been made, the error is rethrown.
 */
public class DefaultRetryPolicy implements RetryPolicy {
    public static final int DEFAULT_TIMEOUT_MS = 2500;
    public static final int DEFAULT_MAX_RETRIES = 1;
    public static final float DEFAULT_BACKOFF_MULT = 1f;

    private int currentTimeoutMs;
    private int currentRetryCount;
    private final int maxNumRetries;
    private final float backoffMultiplier;

    public DefaultRetryPolicy() {
        this(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
    }

    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        this.currentTimeoutMs = initialTimeoutMs;
        this.maxNumRetries = maxNumRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    @Override
    public int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return currentRetryCount;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        currentRetryCount++;
        // With the defaults (2500 ms, multiplier 1) the first retry raises the timeout to 5000 ms;
        // the compound assignment truncates the float product back to int.
        currentTimeoutMs += (currentTimeoutMs * backoffMultiplier);
        if (!hasAttemptRemaining()) {
            throw error;
        }
    }

    protected boolean hasAttemptRemaining() {
        // Using <= lets exactly maxNumRetries retries through: with the default of 1, the first
        // retry passes at count 1 and the second throws at count 2, so a request gets two
        // attempts.
        return currentRetryCount <= maxNumRetries;
    }
}

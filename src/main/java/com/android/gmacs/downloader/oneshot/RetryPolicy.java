package com.android.gmacs.downloader.oneshot;

/**
 * Decides whether a failed attempt is tried again and with which timeout.
 */
public interface RetryPolicy {
    int getCurrentTimeout();

    int getCurrentRetryCount();

    /**
     * Throws the error when no attempt is left.
     */
    void retry(VolleyError error) throws VolleyError;
}

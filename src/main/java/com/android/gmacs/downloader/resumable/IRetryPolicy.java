package com.android.gmacs.downloader.resumable;

/**
 * Told about each failed download; may start it again.
 */
public interface IRetryPolicy {
    void retry(Request request);
}

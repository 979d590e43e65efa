package com.android.gmacs.downloader.oneshot;

/**
 * No connection could be made.
 */
public class NoConnectionError extends NetworkError {
    public NoConnectionError(Throwable reason) {
        super(reason);
    }
}

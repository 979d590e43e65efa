package com.android.gmacs.downloader.oneshot;

/**
 * The connection broke while the response was read.
 */
public class NetworkError extends VolleyError {
    public NetworkError() {
        super();
    }

    public NetworkError(Throwable cause) {
        super(cause);
    }
}

package com.android.gmacs.downloader.oneshot;

/**
 * The server answered with an error status, or sent no body where one was needed.
 */
public class ServerError extends VolleyError {
    public ServerError() {
        super();
    }

    public ServerError(NetworkResponse response) {
        super(response);
    }
}

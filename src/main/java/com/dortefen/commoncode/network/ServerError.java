package com.dortefen.commoncode.network;

/**
 * The server answered with an error status other than 401, 403 and the redirects.
 */
@SuppressWarnings("serial")
public class ServerError extends VolleyError {
    public ServerError(NetworkResponse networkResponse) {
        super(networkResponse);
    }

    public ServerError() {
    }
}

/*
 * Signals that the server refused the request's credentials, optionally carrying the server
 * response or a message.
 */
package com.dortefen.commoncode.network;

/**
 * The server answered 401 or 403.
 */
@SuppressWarnings("serial")
public class AuthFailureError extends VolleyError {
    public AuthFailureError() {
    }

    public AuthFailureError(NetworkResponse response) {
        super(response);
    }

    public AuthFailureError(String message) {
        super(message);
    }
}

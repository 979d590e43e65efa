/*
 * Hands the failed response to the VolleyError base constructor.
 */
package com.android.gmacs.downloader.oneshot;

/**
 * The server answered 401 or 403.
 */
public class AuthFailureError extends VolleyError {
    public AuthFailureError(NetworkResponse response) {
        super(response);
    }
}

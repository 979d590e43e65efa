package com.android.gmacs.downloader.oneshot;

/**
 * Performs a request and returns the server answer.
 */
public interface Network {
    NetworkResponse performRequest(Request<?> request) throws VolleyError;
}

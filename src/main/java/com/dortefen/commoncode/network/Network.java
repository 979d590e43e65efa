package com.dortefen.commoncode.network;

/**
 * Performs one request over the wire, retries and redirects included.
 */
public interface Network {
    NetworkResponse performRequest(Request<?> request) throws VolleyError;
}

package com.android.gmacs.downloader.oneshot;

import java.util.Collections;
import java.util.Map;

/**
 * A server answer: status, body (or, for a download, the file path as bytes) and headers.
 */
public class NetworkResponse {
    public final int statusCode;
    public final byte[] data;
    public final Map<String, String> headers;
    public final boolean notModified;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers, boolean notModified) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers == null ? Collections.<String, String>emptyMap() : headers;
        this.notModified = notModified;
    }

    public NetworkResponse(byte[] data) {
        this(200, data, null, false);
    }
}

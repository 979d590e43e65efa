package com.dortefen.commoncode.network;

import java.util.Collections;
import java.util.Map;

/**
 * What the network (or the cache) gave for a request: status, headers and the body stream.
 * data and inputStream are the same stream.
 */
public class NetworkResponse {
    public final int statusCode;
    public final RespInputStream data;
    public final RespInputStream inputStream;
    public final Map<String, String> headers;
    public final boolean notModified;
    public final long networkTimeMs;

    public NetworkResponse(int statusCode, RespInputStream data, Map<String, String> headers,
            boolean notModified, long networkTimeMs) {
        this.statusCode = statusCode;
        this.data = data;
        this.inputStream = data;
        this.headers = headers;
        this.notModified = notModified;
        this.networkTimeMs = networkTimeMs;
    }

    /** A 200 answer, as served from the cache. */
    public NetworkResponse(RespInputStream data, Map<String, String> headers) {
        this(200, data, headers, false, 0);
    }

    public NetworkResponse(RespInputStream data) {
        this(200, data, Collections.<String, String>emptyMap(), false, 0);
    }
}

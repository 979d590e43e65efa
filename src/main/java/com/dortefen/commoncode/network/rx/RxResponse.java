/*
 * Plain holder for one response: status, headers, body stream and length from the transport, plus
 * body, which stays null until assigned.
 */
package com.dortefen.commoncode.network.rx;

import java.io.InputStream;
import java.util.Map;

public class RxResponse<T> {

    public int statusCode;

    public Map<String, String> headers;

    public InputStream stream;

    public long contentLength;

    public T body;

    public RxResponse() {
    }

    public RxResponse(int code, Map<String, String> headers, InputStream in, long contentLength) {
        this.statusCode = code;
        this.stream = in;
        this.contentLength = contentLength;
        this.headers = headers;
    }
}

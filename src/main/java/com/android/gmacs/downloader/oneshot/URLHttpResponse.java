/*
 * Carries one answer from HurlStack onward in final fields. These are the status code, the first
 * value of each response header, the body stream and the length. For failed statuses the stream is
 * the error stream, which may be null.
 */
package com.android.gmacs.downloader.oneshot;

import java.io.InputStream;
import java.util.Map;

/**
 * Status, headers and body stream of one HttpURLConnection answer.
 */
public class URLHttpResponse {
    private final int responseCode;
    private final Map<String, String> headers;
    private final InputStream contentStream;
    /**
     * Holds -1 when HttpURLConnection did not know the length, so check it before using it as a
     * buffer size.
     */
    private final long contentLength;

    public URLHttpResponse(int responseCode, Map<String, String> headers, InputStream contentStream, long contentLength) {
        this.responseCode = responseCode;
        this.headers = headers;
        this.contentStream = contentStream;
        this.contentLength = contentLength;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public InputStream getContentStream() {
        return contentStream;
    }

    public long getContentLength() {
        return contentLength;
    }
}

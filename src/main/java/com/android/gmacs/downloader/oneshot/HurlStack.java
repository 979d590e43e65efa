/*
 * Turns a Request into one HttpURLConnection exchange. It sets the timeout, merges the headers and
 * writes a POST body when there is one. It then reads the status, the first value of each header
 * and the body stream into a URLHttpResponse. The connection is not closed here, and the returned
 * stream is left open for whoever reads it.
 */
package com.android.gmacs.downloader.oneshot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HttpStack on HttpURLConnection.
 */
public class HurlStack implements HttpStack {

    @Override
    public URLHttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        // The same value bounds both the connect and each read. It is the retry policy's current
        // timeout, so it may differ between attempts.
        int timeoutMs = request.getTimeoutMs();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        // The request's headers are copied into a new map so that additionalHeaders can override
        // them. On equal keys the additional value wins.
        Map<String, String> headers = new HashMap<>(request.getHeaders());
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.addRequestProperty(header.getKey(), header.getValue());
        }
        // Any method other than POST (1) is sent as GET.
        if (request.getMethod() == Request.Method.POST) {
            connection.setRequestMethod("POST");
            byte[] body = request.getBody();
            // A POST whose getBody returns null, for example with no params, sends no output and
            // no Content-Type.
            if (body != null) {
                connection.setDoOutput(true);
                connection.addRequestProperty("Content-Type", request.getBodyContentType());
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
        } else {
            connection.setRequestMethod("GET");
        }
        int responseCode = connection.getResponseCode();
        // HttpURLConnection gives -1 when the answer is not valid HTTP.
        if (responseCode == -1) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }
        Map<String, String> responseHeaders = new HashMap<>();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // The status line has a null key and is skipped. For a repeated header only its first
            // value is kept.
            if (header.getKey() != null && !header.getValue().isEmpty()) {
                responseHeaders.put(header.getKey(), header.getValue().get(0));
            }
        }
        InputStream in;
        // For error statuses getInputStream throws, so the error stream, which may be null,
        // carries the body instead.
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            in = connection.getErrorStream();
        }
        // getContentLength is -1 when the length is unknown.
        return new URLHttpResponse(responseCode, responseHeaders, in, connection.getContentLength());
    }
}

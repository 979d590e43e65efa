/*
 * Runs one HTTP request per instance on a new thread named wrtc-http and reports the outcome on
 * that thread, not on the caller's. The constructor fixes the method, URL, body and listener, and
 * setContentType has to be called before send() to affect a POST. Only POST writes the body; any
 * other method sends none. A 200 answer passes its body, read as UTF-8, to onHttpComplete, while
 * any other status, a timeout or an I/O error passes a message to onHttpError.
 */
package com.dortefen.wrtc.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request on its own thread. The result comes back on that thread through
 * AsyncHttpEvents: the body for a 200 answer, otherwise an error text.
 */
public class AsyncHttpURLConnection {

    /**
     * Used for both the connect timeout and the read timeout, so a silent server can take about 16
     * s in all before the timeout error arrives.
     */
    private static final int HTTP_TIMEOUT_MS = 8000;

    public interface AsyncHttpEvents {
        void onHttpError(String errorMessage);

        void onHttpComplete(String response);
    }

    private final String method;
    private final String url;
    private final String message;
    private final AsyncHttpEvents events;
    private String contentType;

    public AsyncHttpURLConnection(String method, String url, String message, AsyncHttpEvents events) {
        this.method = method;
        this.url = url;
        this.message = message;
        this.events = events;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Each call starts a new thread, so calling send() twice sends the request twice.
     */
    public void send() {
        new Thread(this::sendHttpMessage, "wrtc-http").start();
    }

    private void sendHttpMessage() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A null message becomes an empty body, so a POST with null still goes out with a
            // length of 0.
            byte[] postData = message == null ? new byte[0] : message.getBytes(StandardCharsets.UTF_8);
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setConnectTimeout(HTTP_TIMEOUT_MS);
            connection.setReadTimeout(HTTP_TIMEOUT_MS);
            boolean doOutput = "POST".equals(method);
            if (doOutput) {
                connection.setDoOutput(true);
                // Fixed-length mode streams the body with its known length instead of buffering
                // it, and that length is the UTF-8 byte count, not the character count.
                connection.setFixedLengthStreamingMode(postData.length);
                connection.setRequestProperty("content-type",
                        contentType == null ? "text/plain; charset=utf-8" : contentType);
                OutputStream out = connection.getOutputStream();
                out.write(postData);
                out.close();
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                events.onHttpError("Non-200 response to " + method + " to URL: " + url + " : "
                        + connection.getHeaderField(null));
                return;
            }
            InputStream responseStream = connection.getInputStream();
            String response = readAll(responseStream);
            responseStream.close();
            events.onHttpComplete(response);
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so it has to be caught first to
            // get its own message.
            events.onHttpError("HTTP " + method + " to " + url + " timeout");
        } catch (IOException e) {
            events.onHttpError("HTTP " + method + " to " + url + " error: " + e.getMessage());
        } finally {
            // Runs on every path, including the early return after a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

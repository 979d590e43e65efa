package com.android.gmacs.downloader.resumable;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * A download job run by DownloadRequestManager's executor.
 */
public abstract class Task implements Runnable {

    protected final String tag = getClass().getSimpleName();
    protected final Context context = DownloadRequestManager.getContext();
    /**
     * Failed attempts so far; the tasks give up after three.
     */
    protected int retryCount;
    /**
     * Whether the download continues from the bytes already on disk.
     */
    protected boolean resumable;

    /**
     * Hands the download's state to the listeners; success true also stores it.
     */
    public void dispatchResponse(DownloadInfo downloadInfo, boolean success) {
    }

    /**
     * Opens a GET connection to the request's url with its charset and headers.
     */
    protected HttpURLConnection openConnection(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        if (request.getCharset() != null) {
            connection.setRequestProperty("Accept-Charset", request.getCharset());
        }
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (request.getHttpRequestHeader() != null) {
            applyHeaders(connection, request.getHttpRequestHeader());
        }
        return connection;
    }

    protected void applyHeaders(HttpURLConnection connection, HttpRequestHeader header) {
        Map<String, String> headers = header.getHeaders();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }
}

package com.dortefen.college.scanner.impl.http.ok;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Asynchronous GET requests for the scanner module on one shared OkHttp client.
 */
public final class OkHttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private OkHttpUtils() {
    }

    /**
     * GET url with the given headers (e.g. "cookie") and query parameters, either may be null; the
     * answer or the failure goes to the callback on OkHttp's thread.
     */
    public static void get(String url, Map<String, String> headers, Map<String, String> params, Callback callback) {
        HttpUrl parsed = HttpUrl.get(url);
        HttpUrl.Builder urlBuilder = parsed.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request.Builder request = new Request.Builder().url(urlBuilder.build()).get();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }
        CLIENT.newCall(request.build()).enqueue(callback);
    }
}

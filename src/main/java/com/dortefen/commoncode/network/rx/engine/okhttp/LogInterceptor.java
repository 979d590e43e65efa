package com.dortefen.commoncode.network.rx.engine.okhttp;

import com.dortefen.commoncode.network.VolleyLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network interceptor that logs each request and its response status and time (VolleyLog, debug
 * only). The body is left unread.
 */
public class LogInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        VolleyLog.dd("--> " + request.method() + " " + request.url());
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            VolleyLog.dd("<-- HTTP FAILED " + request.url() + ": " + e);
            throw e;
        }
        long tookMs = (System.nanoTime() - start) / 1000000L;
        VolleyLog.dd("<-- " + response.code() + " " + request.url() + " (" + tookMs + "ms)");
        return response;
    }
}

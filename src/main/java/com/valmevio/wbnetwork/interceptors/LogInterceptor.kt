/*
 * Logs each request and its response under the "NetWork" tag, adding header detail when the
 * configured level is LEVEL_HEADERS or higher, and returns the response unchanged.
 */
package com.valmevio.wbnetwork.interceptors

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 日志拦截器
 */
class LogInterceptor(private val logLevel: Int) : Interceptor {
    
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // At LEVEL_HEADERS and above, the request logs header names only, while the response
        // below logs header names and values.
        val logHeaders = logLevel >= LEVEL_HEADERS
        if (logHeaders) {
            Log.d("NetWork", java.lang.String.format("request = %s\nheaders = %s", request.toString(), request.headers().names()))
        } else {
            Log.d("NetWork", java.lang.String.format("request = %s", request.toString()))
        }
        // The response is logged only after chain.proceed returns, so a call that throws leaves a
        // request line with no matching response line.
        val response = chain.proceed(request)
        if (logHeaders) {
            Log.d("NetWork", java.lang.String.format("response = %s\nheaders = %s", response.toString(), response.headers().toString()))
        } else {
            Log.d("NetWork", java.lang.String.format("response = %s", response.toString()))
        }
        return response
    }
    
    companion object {
        // 日志级别
        const val LEVEL_BASIC = 10001
        const val LEVEL_HEADERS = 10002
        /**
         * LEVEL_BODY compares above LEVEL_HEADERS, so it gets the same header logging. No level
         * logs the body.
         */
        const val LEVEL_BODY = 10003
    }
}

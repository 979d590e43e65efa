/*
 * Adds a "dxPlatform" header carrying a token from TokenManager to every request, fetching a token
 * when the stored one is empty, then buffers the response body before returning the response.
 */
package com.valmevio.wbnetwork.interceptors

import android.text.TextUtils
import android.util.Log
import com.valmevio.wbnetwork.storage.TokenManager
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer
import okio.BufferedSource

class TokenInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originRequest = chain.request()
        originRequest.headers()

        var dxPlatformToken = TokenManager.instance.getToken()
        if (TextUtils.isEmpty(dxPlatformToken)) {
            dxPlatformToken = TokenManager.instance.fetchToken()
        }

        // addHeader appends rather than replaces, so a request that already carries dxPlatform
        // ends up with two values.
        val newRequest = originRequest.newBuilder()
            .addHeader("dxPlatform", dxPlatformToken)
            .build()

        // 只打印请求头名称，避免令牌写入日志
        Log.d("NetWork", newRequest.headers().names().toString())

        val originResponse = chain.proceed(newRequest)
        originResponse.code().toString()

        var charset = Charsets.UTF_8

        val responseBody = originResponse.body()
        val source: BufferedSource? = responseBody?.source()
        // Requesting Long.MAX_VALUE bytes pulls the whole body into the source's buffer. The clone
        // read below therefore leaves the body intact for whoever reads the response next.
        source?.request(Long.MAX_VALUE)
        val resBuffer: Buffer? = source?.buffer

        val contentType = responseBody?.contentType()
        contentType?.let {
            charset = it.charset(Charsets.UTF_8) ?: Charsets.UTF_8
        }

        resBuffer?.clone()?.readString(charset)

        return originResponse
    }
}

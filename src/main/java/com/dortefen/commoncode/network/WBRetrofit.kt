/*
 * Wraps a Retrofit instance and defines four OkHttp interceptors that act only on requests
 * carrying the trade-line header, because each one goes through runWithTradeLineHeader, which
 * passes requests with a null or empty header straight on. CommonHeaderInterceptor appends per-URL
 * headers from OkHttpHandler's commonHeader map. DispatchInterceptor hands the chain to the cached
 * config for that trade line. RestoreHeaderInterceptor strips the trade-line header, and
 * GZipInterceptor decompresses gzip response bodies. Interceptors placed after
 * RestoreHeaderInterceptor no longer see the header, so they do nothing.
 */
package com.dortefen.commoncode.network

import com.dortefen.commoncode.network.rx.engine.okhttp.OkHttpHandler
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.internal.Internal
import okhttp3.internal.http.HttpHeaders
import okhttp3.internal.http.RealResponseBody
import okio.GzipSource
import okio.Okio
import retrofit2.Retrofit

class WBRetrofit(realRetrofit: Retrofit) {

    @Deprecated("直接调用create()方法生成网络请求接口")
    val retrofit: Retrofit = realRetrofit

    /**
     * Delegates to the wrapped Retrofit, so generated services share its converters, adapters and
     * call factory.
     */
    fun <T> create(service: Class<T>): T {
        return retrofit.create(service)
    }

    class CommonHeaderInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            return runWithTradeLineHeader(chain) { _, originalRequest ->
                val url = originalRequest.url().toString()
                val commonHeaders =
                    OkHttpHandler.getInstance().commonHeader?.get(url) ?: return@runWithTradeLineHeader chain.proceed(originalRequest)
                if (commonHeaders.isEmpty()) {
                    return@runWithTradeLineHeader chain.proceed(originalRequest)
                }

                val headersBuilder = originalRequest.headers().newBuilder()
                for (entry in commonHeaders.entries) {
                    // addLenient appends to the existing headers without name/value checks, so a
                    // name already on the request ends up with two values rather than being
                    // replaced.
                    Internal.instance.addLenient(headersBuilder, entry.key, entry.value)
                }

                val newRequest = originalRequest.newBuilder()
                    .headers(headersBuilder.build())
                    .build()

                chain.proceed(newRequest)
            }
        }

    }

    class DispatchInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            return runWithTradeLineHeader(chain) { tradeLine, originalRequest ->
                dispatchByTradeLine(tradeLine, originalRequest, chain)
            }
        }

        private fun dispatchByTradeLine(tradeLine: String, request: Request, chain: Interceptor.Chain): okhttp3.Response {
            // Any throwable from the cache lookup or from the config's intercept goes to safeRun.
            // If the handler accepts it, the unchanged request is proceeded instead. Otherwise it
            // is rethrown wrapped in WBRetrofitException.
            return safeRun({
                val retrofitWrapper = WBRetrofitManager.instance.getRetrofitCache(tradeLine)

                if (retrofitWrapper != null) {
                    // The config receives the whole chain and decides how to proceed. The base
                    // implementation just proceeds with chain.request().
                    retrofitWrapper.retrofitConfig.intercept(chain)
                } else {
                    chain.proceed(request)
                }
            }, {
                chain.proceed(request)
            })
        }

    }

    class RestoreHeaderInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            // Keeps the internal trade-line marker off the outgoing request.
            return runWithTradeLineHeader(chain) { _, originalRequest ->
                val newRequest = originalRequest.newBuilder()
                    .removeHeader(WBRetrofitManager.tradelineTypeHeader)
                    .build()
                chain.proceed(newRequest)
            }
        }

    }

    class GZipInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            return runWithTradeLineHeader(chain) { _, originalRequest ->
                val networkResponse = chain.proceed(originalRequest)
                // The rebuilt response is tied to the request this interceptor saw, not to
                // whatever later interceptors sent.
                val responseBuilder = networkResponse.newBuilder().request(originalRequest)
                // Decompresses only when Content-Encoding equals gzip, ignoring case, and
                // HttpHeaders.hasBody says a body exists. For example, a HEAD or 204 response is
                // left as is.
                if ("gzip".equals(networkResponse.header("Content-Encoding"), ignoreCase = true) &&
                    HttpHeaders.hasBody(networkResponse)
                ) {
                    val body = networkResponse.body()
                    if (body != null) {
                        val gzipSource = GzipSource(body.source())
                        // Both headers describe the compressed bytes, so they are dropped. The new
                        // body length of -1 marks it as unknown.
                        val strippedHeaders = networkResponse.headers().newBuilder()
                            .removeAll("Content-Encoding")
                            .removeAll("Content-Length")
                            .build()
                        responseBuilder.headers(strippedHeaders)
                        val contentType = networkResponse.header("Content-Type")
                        // The body reads lazily through GzipSource, so decompression happens as
                        // the caller consumes it.
                        responseBuilder.body(RealResponseBody(contentType, -1L, Okio.buffer(gzipSource)))
                    }
                }

                responseBuilder.build()
            }
        }

    }

}

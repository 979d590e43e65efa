/*
 * Abstract holder for Retrofit settings that are tied to one trade line. Converter factories
 * default to scalars then Gson, and the call adapter defaults to RxJava. The intercept hook is
 * what DispatchInterceptor calls for that trade line's requests.
 */
package com.dortefen.commoncode.network

import okhttp3.Interceptor
import retrofit2.CallAdapter
import retrofit2.Converter
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * 获取Retrofit的配置信息
 */
abstract class WBRetrofitConfig {

    var baseUrl: String = ""
    var converterFactories: List<Converter.Factory> = createDefaultConverterFactories()
    var callAdapterFactories: List<CallAdapter.Factory> = createDefaultCallAdapterFactories()

    /**
     * Subclasses may override this to rewrite or short-circuit requests. Anything thrown here is
     * handled by safeRun in DispatchInterceptor.
     */
    @Throws(Exception::class)
    open fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        return chain.proceed(chain.request())
    }

    companion object {

        @JvmStatic
        fun createDefaultConverterFactories(): List<Converter.Factory> {
            // Retrofit tries converter factories in list order, so scalars handles String and
            // primitive types before Gson takes the rest.
            return listOf(
                    ScalarsConverterFactory.create(),
                    GsonConverterFactory.create())
        }

        @JvmStatic
        fun createDefaultCallAdapterFactories(): List<CallAdapter.Factory> {
            return listOf(RxJavaCallAdapterFactory.create())
        }

    }

}

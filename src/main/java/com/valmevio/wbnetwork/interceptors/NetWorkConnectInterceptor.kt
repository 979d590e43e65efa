/*
 * Fails a request early with ConnectException when Android's ConnectivityManager reports no
 * connected active network, and otherwise forwards a rebuilt copy of the unchanged request.
 */
package com.valmevio.wbnetwork.interceptors

import android.content.Context
import android.net.ConnectivityManager
import java.net.ConnectException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 网络连接拦截器
 */
class NetWorkConnectInterceptor(context: Context) : Interceptor {
    
    private val appContext: Context = context
    
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!isNetworkAvailable()) {
            throw ConnectException()
        }
        val builder = chain.request().newBuilder()
        return chain.proceed(builder.build())
    }
    
    /**
     * 网络是否连接
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = connectivityManager.activeNetworkInfo
        // A null activeNetworkInfo means there is no default network, which counts as unavailable.
        return netInfo != null && netInfo.isConnected
    }
}

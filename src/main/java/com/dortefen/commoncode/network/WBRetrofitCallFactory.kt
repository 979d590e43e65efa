/*
 * Every call built here gets the trade-line header set to this factory's fixed tradeLine before it
 * is delegated to the given OkHttpClient. This is the header that the interceptors key on.
 */
package com.dortefen.commoncode.network

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 创建OKHttpClient.Call，添加#Tradeline-Type头部，方便区分是哪条业务线发起的请求
 */
class WBRetrofitCallFactory(private val tradeLine: String, private val okHttpClient: OkHttpClient) : Call.Factory {

    override fun newCall(request: Request): Call {
        // addHeader appends, so a request that already has the header keeps both values.
        val newRequest = request.newBuilder()
                .addHeader(WBRetrofitManager.tradelineTypeHeader, tradeLine)
                .build()

        WBLogger.d("Add tradeLine header to request: $tradeLine")

        return okHttpClient.newCall(newRequest)
    }

}

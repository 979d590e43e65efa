/*
 * Pairs a WBRetrofitConfig with a WBRetrofit instance in one read-only holder.
 */
package com.dortefen.commoncode.network

class WBRetrofitWrapper(retrofitConfig: WBRetrofitConfig, wbRetrofit: WBRetrofit) {

    val retrofitConfig = retrofitConfig

    val wbRetrofit = wbRetrofit
}

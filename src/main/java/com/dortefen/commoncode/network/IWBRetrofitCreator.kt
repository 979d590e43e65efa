package com.dortefen.commoncode.network

/**
 * Made for each @WBRetrofit config class, as com.dortefen.commoncode.network.retrofit
 * .WBRetrofitCreatorW<hash>; WBRetrofitManager loads it by name and asks it for the config.
 */
interface IWBRetrofitCreator {
    fun createRetrofitConfig(): WBRetrofitConfig
}

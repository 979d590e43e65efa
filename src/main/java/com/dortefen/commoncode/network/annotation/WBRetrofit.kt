package com.dortefen.commoncode.network.annotation

/**
 * Marks a WBRetrofitConfig class; WBRetrofitManager.createRetrofit looks for it at run time.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class WBRetrofit

package com.dortefen.commoncode.network

/**
 * Decides what becomes of a throwable caught inside WBRetrofit: true swallows it (the fallback
 * runs), false lets safeRun rethrow it wrapped.
 */
interface IWBRetrofitExceptionHandler {
    fun catchException(debuggable: Boolean, throwable: Throwable): Boolean
}

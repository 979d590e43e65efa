/*
 * Helpers for the interceptors. safeRun lets the manager's exception handler choose between a
 * fallback value and a wrapped rethrow. runWithTradeLineHeader runs interceptor logic only for
 * requests that carry a trade line.
 */
package com.dortefen.commoncode.network

import com.dortefen.commoncode.network.exception.WBRetrofitException
import okhttp3.Interceptor
import okhttp3.Request
import java.io.IOException

fun <T> safeRun(action : () -> T, default : (Throwable) -> T) : T {
    return try {
        action()
    } catch (throwable : Throwable) {
        val catchException = WBRetrofitManager.exceptionHandler().catchException(WBRetrofitManager.debuggable(), throwable)

        // The handler also receives the debuggable flag. A false result rethrows the failure as
        // WBRetrofitException, and a true result returns default(throwable).
        if (!catchException) {
            throw WBRetrofitException(throwable)
        } else {
            default(throwable)
        }
    }
}

@Throws(IOException::class)
internal fun runWithTradeLineHeader(chain: Interceptor.Chain, block: (String, Request) -> okhttp3.Response): okhttp3.Response {
    val originalRequest = chain.request()
    val tradeLine = originalRequest.header(WBRetrofitManager.tradelineTypeHeader)
    // Null and "" are treated alike: the request proceeds untouched and the block is skipped.
    if (tradeLine.isNullOrEmpty()) {
        return chain.proceed(originalRequest)
    }
    return block(tradeLine, originalRequest)
}

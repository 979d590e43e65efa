/*
 * When debuggable is true, logs the throwable and rethrows it wrapped in WBRetrofitException.
 * Otherwise it returns true and the throwable goes no further.
 */
package com.dortefen.commoncode.network

import com.dortefen.commoncode.network.exception.WBRetrofitException

class WBDefaultExceptionHandler : IWBRetrofitExceptionHandler {
    /**
     * 捕获异常
     */
    override fun catchException(debuggable: Boolean, throwable: Throwable): Boolean {
        return if (debuggable) {
            WBLogger.e(throwable)
            throw WBRetrofitException(throwable)
        } else {
            true
        }
    }
}

/*
 * Wraps a Throwable as a LinkageError, taking its message (empty when null) and passing
 * stack-trace printing on to it.
 */
package com.dortefen.commoncode.network.exception

class WBRetrofitException(private val throwable: Throwable) : LinkageError(throwable.message ?: "") {

    override fun printStackTrace() {
        throwable.printStackTrace()
    }
}

/*
 * Generic data holder that pairs a response code and message with a typed data payload.
 */
package com.valmevio.wbnetwork.response

data class BaseResponse<T>(
    var code: String,
    var data: T,
    var message: String,
    ) {
    fun isSuccess(): Boolean {
        return true
    }
}

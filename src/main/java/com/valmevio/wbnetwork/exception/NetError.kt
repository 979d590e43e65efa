/*
 * Four sealed failure kinds, which DefaultExceptionHandler converts into thrown exceptions.
 */
package com.valmevio.wbnetwork.exception

/**
 * 请求错误类型
 * 网络请求错误
 * Api 错误
 * 解析错误
 * 未知错误
 */
sealed class NetError {
    data class HttpError(val code: String, val message: String) : NetError()
    data class ApiError(val code: String, val message: String) : NetError()
    /**
     * Holds only the parsing cause; the handler supplies the fixed code.
     */
    data class ParseError(val throwable: Throwable) : NetError()
    data class UnKnowError(val throwable: Throwable) : NetError()
}

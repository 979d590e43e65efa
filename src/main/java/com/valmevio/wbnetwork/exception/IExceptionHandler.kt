package com.valmevio.wbnetwork.exception

/**
 * 异常处理接口
 */
interface IExceptionHandler {
    /**
     * 根据错误类型抛出对应的异常
     *
     * @param type 网络请求错误类型
     */
    @Throws(ParseException::class)
    fun throwIfFatal(type:NetError)

    /**
     * Error直接抛出，RuntimeException则直接返回，其他转为RuntimeException返回
     *
     * @param error 异常
     * @return 包装后的RuntimeException
     */
    fun wrapOrThrow(error: Throwable): RuntimeException
}

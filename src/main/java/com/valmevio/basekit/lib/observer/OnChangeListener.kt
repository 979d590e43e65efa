package com.valmevio.basekit.lib.observer

/**
 * Callbacks chosen by LiveDataObserver from a wrapper's status; each change invokes at most one.
 */
interface OnChangeListener<T> {
    /**
     * 加载
     */
    fun loading()

    /**
     * 结束
     */
    fun onComplete()

    /**
     * 成功
     *
     * @param data Data
     */
    fun onSuccess(data: T)

    /**
     * 错误
     *
     * @param errorInfo Message
     */
    fun onError(errorInfo: Throwable)

}

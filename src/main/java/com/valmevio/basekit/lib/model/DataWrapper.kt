/*
 * Carries a flow step's status, data and error: loading clears data and error, success stores
 * data, complete changes only the status, and error falls back to a generic Exception.
 */
package com.valmevio.basekit.lib.model

/**
 *包装数据，主要是用于流程
 */

class DataWrapper<T> {
    var status: Status = Create
        private set
    var data: T? = null
        private set
    private var errorInfo: Throwable? = null

    /**
     * 返回错误消息
     */
    val error: Throwable
        get() = errorInfo ?: Exception("执行错误")

    fun loading() {
        status = LOADING
        data = null
        errorInfo = null
    }

    fun success(data: T) {
        status = SUCCESS
        this.data = data
        errorInfo = null
    }

    fun complete() {
        status = COMPLETE
    }
}

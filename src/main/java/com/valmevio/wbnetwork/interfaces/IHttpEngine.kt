/*
 * Describes a request engine that issues GET and POST calls, reports results through an
 * IHttpObserver, and can cancel calls one tag at a time or all together.
 */
package com.valmevio.wbnetwork.interfaces

import com.valmevio.wbnetwork.exception.IExceptionHandler
import com.valmevio.wbnetwork.request.BaseRequest
import kotlin.reflect.KClass

/**
 * 网络请求引擎
 */
interface IHttpEngine {
    
    /**
     * 通用异常处理器
     */
    fun getExceptionHandler(): IExceptionHandler
    
    fun <T : Any> get(url: String, request: BaseRequest, clazz: KClass<T>, observer: IHttpObserver)
    
    fun <T : Any> post(url: String, request: BaseRequest, clazz: KClass<T>, observer: IHttpObserver)
    
    /**
     * 取消单个请求，通过 tag 取消
     */
    fun cancelByTag(tag: Any)
    
    /**
     * 取消全部请求
     */
    fun cancelAll()
}

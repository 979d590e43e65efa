package com.dortefen.dynamic.permission.interceptor

/**
 * Answer of a permission interceptor: go on with the request, or stop it.
 */
interface InterceptorCallback {
    fun onContinue()
    fun onIntercept(permissions: Array<String>)
}

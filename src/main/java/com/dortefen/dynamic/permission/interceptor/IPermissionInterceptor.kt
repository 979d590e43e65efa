package com.dortefen.dynamic.permission.interceptor

import android.content.Context

/**
 * Registered through DynamicPermissionConfig; sees each request before it is made and answers
 * through the callback.
 */
interface IPermissionInterceptor {
    fun onIntercept(context: Context, permissions: Array<String>, privacyText: String, callback: InterceptorCallback)
}

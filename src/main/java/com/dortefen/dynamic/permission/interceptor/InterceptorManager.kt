package com.dortefen.dynamic.permission.interceptor

import android.content.Context
import com.dortefen.dynamic.permission.DynamicPermissionConfig

object InterceptorManager {

    /**
     * This is shared by every call because InterceptorManager is an object. doInterceptor resets
     * it at the start of each run.
     */
    private var interrupted = false


    fun doInterceptor(context: Context,
                      config: DynamicPermissionConfig?,
                      permissions: Array<String>,
                      privacyText: String,
                      callback: InterceptorCallback) {
        interrupted = false
        if (config == null || config.interceptorCallbacks().isNullOrEmpty()) {
            callback.onContinue()
            return
        }

        // Interceptors run in list order. Once one calls onIntercept through the wrapper, the rest
        // are skipped, but only if that call happens inside onIntercept itself.
        config.interceptorCallbacks().forEach {
            if (!interrupted) {
                it.onIntercept(context, permissions, privacyText, DefaultInterceptorCallback(callback))
            }
        }


    }


    private class DefaultInterceptorCallback(var callback: InterceptorCallback) : InterceptorCallback {
        override fun onContinue() {
            interrupted = false
            callback.onContinue()
        }

        override fun onIntercept(permissions: Array<String>) {
            interrupted = true
            callback.onIntercept(permissions)
        }
    }

}

/*
 * Runs a configurable chain of interceptors before a permission request proceeds, and reports the
 * final decision to one InterceptorCallback. With no config, or no interceptors, the callback
 * continues at once.
 */
package com.dortefen.dynamic.permission.interceptor

import android.content.Context
import com.dortefen.dynamic.permission.DynamicPermissionConfig

object InterceptorManager {

    fun doInterceptor(context: Context,
                      config: DynamicPermissionConfig?,
                      permissions: Array<String>,
                      privacyText: String,
                      callback: InterceptorCallback) {
        if (config == null || config.interceptorCallbacks().isNullOrEmpty()) {
            callback.onContinue()
            return
        }

        // Interceptors run in list order. Each one starts only after the previous one calls
        // onContinue through the wrapper; once one calls onIntercept, the rest are skipped.
        config.interceptorCallbacks().first().onIntercept(context, permissions, privacyText,
                DefaultInterceptorCallback(callback, context, config, permissions, privacyText, 0))


    }


    /**
     * Wraps the outer callback for the interceptor at index. Each onContinue builds the wrapper
     * for the next interceptor. For example, with three interceptors, wrapper 2 finds no element
     * at index 3 and calls the outer onContinue.
     */
    private class DefaultInterceptorCallback(var callback: InterceptorCallback,
                                             val context: Context,
                                             val config: DynamicPermissionConfig,
                                             val permissions: Array<String>,
                                             val privacyText: String,
                                             val index: Int) : InterceptorCallback {
        override fun onContinue() {
            val next = config.interceptorCallbacks().elementAtOrNull(index + 1)
            if (next == null) {
                callback.onContinue()
            } else {
                next.onIntercept(context, permissions, privacyText,
                        DefaultInterceptorCallback(callback, context, config, permissions, privacyText, index + 1))
            }
        }

        /**
         * Forwards whatever permission array the interceptor passes, which may differ from the one
         * it was given, and no further interceptors run.
         */
        override fun onIntercept(permissions: Array<String>) {
            callback.onIntercept(permissions)
        }
    }

}

/*
 * Holds a debug flag and an ordered list of permission interceptors, which can only be set through
 * the nested Builder because the constructor is private. Chained builder calls collect the values,
 * then build() copies the flag and hands over the list.
 */
package com.dortefen.dynamic.permission

import com.dortefen.dynamic.permission.interceptor.IPermissionInterceptor

class DynamicPermissionConfig private constructor() {
    private var debugEnabled = false
    private var interceptors = mutableListOf<IPermissionInterceptor>()

    fun isDebug(): Boolean {
        return debugEnabled
    }

    fun interceptorCallbacks(): List<IPermissionInterceptor> = interceptors

    class Builder {
        private var debugEnabled = false
        private val interceptors = mutableListOf<IPermissionInterceptor>()

        fun isDebug(isDebug: Boolean): Builder {
            this.debugEnabled = isDebug
            return this
        }

        fun registerPermissionInterceptor(interceptorCallback: IPermissionInterceptor): Builder {
            interceptors.add(interceptorCallback)
            return this
        }

        fun build(): DynamicPermissionConfig {
            return DynamicPermissionConfig().let {
                it.debugEnabled = this.debugEnabled
                // This is the builder's own list, not a copy, so interceptors registered on this
                // builder after build() also show up in the config.
                it.interceptors = this.interceptors
                it
            }
        }
    }
}

/*
 * Runs an IM client's startup in a fixed order: init first calls initSdk, then config, with the
 * same Context.
 */
package com.wb.college.imimpl.lib.config

import android.content.Context

import com.wb.college.imimpl.lib.interfaces.IIMClientInit

abstract class AbsIMClientImpl : IIMClientInit {

    override fun init(context: Context) {
        initSdk(context)
        config(context)
    }

    /**
     * 初始化操作
     */
    abstract fun initSdk(context: Context)

    /**
     * 配置信息
     */
    abstract fun config(context: Context)
}

/*
 * Writes messages to android.util.Log under a current tag, and formats with String.format only
 * when arguments are given. tag sets both the current tag and the remembered default, useTag
 * changes only the current one, and reset goes back to the default.
 */
package com.valmevio.logimpl.log

import android.text.TextUtils
import android.util.Log

/**
 * 默认日志输出类 调用Android自带Log输出
 */
class AndroidLogImpl : ILog {
    private var tag: String = "COLLEGE"
    private var defaultTag: String = "COLLEGE"

    override fun config() {}

    override fun reset() {
        // An empty default falls back to COLLEGE, so after tag("") and then reset the tag is
        // COLLEGE again.
        tag = if (TextUtils.isEmpty(defaultTag)) "COLLEGE" else defaultTag
    }

    override fun tag(tag: String) {
        defaultTag = tag
        this.tag = tag
    }

    override fun useTag(tag: String): ILog {
        this.tag = tag
        return this
    }

    override fun d(message: String, vararg args: Any): ILog {
        val printMessage = if (args.isEmpty()) message else String.format(message, *args)
        Log.d(tag, printMessage)
        return this
    }

    override fun i(message: String, vararg args: Any): ILog {
        val printMessage = if (args.isEmpty()) message else String.format(message, *args)
        Log.i(tag, printMessage)
        return this
    }

    override fun e(message: String, vararg args: Any): ILog {
        val printMessage = if (args.isEmpty()) message else String.format(message, *args)
        Log.e(tag, printMessage)
        return this
    }
}

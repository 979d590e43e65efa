/*
 * Contract for crash reporters: setup, user binding, and an optional flush.
 */
package com.valmevio.logimpl.crashlog

/**
 * 崩溃日志上报抽象
 */
interface ICrashLog {

    fun init()

    fun bindUserTag(userInfo: String)

    fun flush() { }


}

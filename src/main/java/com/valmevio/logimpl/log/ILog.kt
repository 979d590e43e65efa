/*
 * Logging contract for strategies and wrappers, whose log methods return an ILog so calls chain.
 */
package com.valmevio.logimpl.log

interface ILog {
    fun config()
    fun reset()
    fun tag(tag: String)
    fun useTag(tag: String): ILog
    fun d(message: String, vararg args: Any): ILog
    fun i(message: String, vararg args: Any): ILog
    fun e(message: String, vararg args: Any): ILog
}

/*
 * Sends debug messages through Timber into the Logger library, using a pretty format that shows
 * thread info and one stack method. config registers a Logger adapter and, only on the first call
 * across all instances, plants a Timber tree that hands every entry to Logger. Before each debug
 * message the adapter list is cleared and this instance's adapter is added back. Tags go to
 * Timber, and the stored tag is the one that reset returns to.
 */
package com.valmevio.logimpl.log

import android.text.TextUtils
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import timber.log.Timber

/**
 * 默认日志输出类 调用Logger框架打印输出
 */
class LoggerLogImpl : ILog {
    private var tag: String = "COLLEGE"
    /**
     * This is null until config runs, and while it is null d prints nothing.
     */
    private var adapter: AndroidLogAdapter? = null

    override fun config() {
        initAdapter(true)
        // Forwards Timber entries to Logger, so they pass through the adapter set above.
        if (!treePlanted) {
            treePlanted = true
            Timber.plant(object : Timber.DebugTree() {
                override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                    Logger.log(priority, tag, message, t)
                }
            })
        }
        Timber.tag(tag)
    }

    private fun initAdapter(isLoggable: Boolean) {
        val formatStrategy = PrettyFormatStrategy.newBuilder()
            .showThreadInfo(true)
            .methodCount(1)
            .methodOffset(7)
            .tag("Logger")
            .build()
        if (isLoggable) {
            adapter = object : AndroidLogAdapter(formatStrategy) {
                override fun isLoggable(priority: Int, tag: String): Boolean {
                    // Returns the flag captured when the adapter was built, whatever the priority
                    // or tag.
                    return isLoggable
                }
            }
            Logger.addLogAdapter(adapter!!)
        }
    }

    override fun tag(tag: String) {
        this.tag = tag
        Timber.tag(tag)
    }

    override fun useTag(tag: String): ILog {
        Timber.tag(tag)
        return this
    }

    override fun reset() {
        resetTag()
    }

    private fun resetTag() {
        if (TextUtils.isEmpty(tag)) {
            Timber.tag("COLLEGE")
        } else {
            Timber.tag(tag)
        }
    }

    override fun d(message: String, vararg args: Any): ILog {
        if (reattachAdapter()) {
            Timber.d(message, *args)
        }
        return this
    }

    override fun i(message: String, vararg args: Any): ILog {
        TODO("not implemented")
    }

    override fun e(message: String, vararg args: Any): ILog {
        TODO("not implemented")
    }

    private fun reattachAdapter(): Boolean {
        if (adapter != null) {
            // Each config call adds one more adapter to Logger, and clearing first leaves only
            // this instance's latest adapter registered, including when adapters were added
            // elsewhere.
            Logger.clearLogAdapters()
            Logger.addLogAdapter(adapter!!)
            return true
        }
        return false
    }

    companion object {
        // Timber's forest is process-wide, so one forwarding tree serves every instance.
        private var treePlanted = false
    }
}

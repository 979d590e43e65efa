/*
 * Wraps a swappable ILog strategy and forwards each call to it, passing d, i and e through only
 * while ConfigStorage reports debug mode. Subclasses decide which strategies changeStrategyConfig
 * accepts, and each accepted strategy has config run on it as it is installed.
 */
package com.valmevio.logimpl.log

import com.valmevio.cofigkit.kit.ConfigStorage

abstract class AbsCollegeLog(logStrategy: ILog) : ILog {
    private lateinit var mLogStrategy: ILog

    init {
        setStrategy(logStrategy)
    }

    /**
     * Read on every log call, so a change to the debug flag applies from the next message.
     */
    private fun isDebugEnabled() = ConfigStorage.getInstance().getIsDebug()

    private fun setStrategy(logStrategy: ILog) {
        mLogStrategy = logStrategy
        config()
    }

    open fun changeStrategyConfig(logStrategy: ILog) {
        setStrategy(logStrategy)
    }

    override fun config() {
        mLogStrategy.config()
    }

    override fun reset() {
        mLogStrategy.reset()
    }

    override fun tag(tag: String) {
        mLogStrategy.tag(tag)
    }

    override fun useTag(tag: String): ILog {
        mLogStrategy.useTag(tag)
        // Returns the wrapper, not the strategy, so chained calls stay behind the debug check.
        return this
    }

    // The args are spread, so the strategy formats each one.
    override fun d(message: String, vararg args: Any): ILog {
        if (isDebugEnabled()) {
            mLogStrategy.d(message, *args)
        }
        return this
    }

    override fun i(message: String, vararg args: Any): ILog {
        if (isDebugEnabled()) {
            mLogStrategy.i(message, *args)
        }
        return this
    }

    override fun e(message: String, vararg args: Any): ILog {
        if (isDebugEnabled()) {
            mLogStrategy.e(message, *args)
        }
        return this
    }


}

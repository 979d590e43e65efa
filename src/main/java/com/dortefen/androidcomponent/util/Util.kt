package com.dortefen.androidcomponent.util

import java.util.concurrent.ThreadFactory

/**
 * Every thread it makes gets the same name and daemon flag.
 */
fun threadFactory(name: String, daemon: Boolean): ThreadFactory {
    return object : ThreadFactory {
        override fun newThread(runnable: Runnable?): Thread {
            return Thread(runnable, name).apply {
                isDaemon = daemon
            }
        }
    }
}

/**
 * Throws if the current thread holds this object's monitor, for calls that must not run inside
 * synchronized(this).
 */
fun Any.assertThreadDoesntHoldLock() {
    if (Thread.holdsLock(this)) {
        throw AssertionError("Thread ${Thread.currentThread().name} MUST NOT hold lock on $this")
    }
}

/*
 * Limits and tracks observer actions using three deques guarded by this instance's monitor: ready
 * async, running async and running sync. Enqueued async actions wait in the ready deque until
 * promoteAndExecute moves them to running, up to maxTasks, and submits them to the executor
 * outside the lock. Sync actions are only recorded through executed. Each action must be passed to
 * the matching finished overload, which frees a slot, promotes waiting actions and fires
 * idleCallback once nothing is running.
 */
package com.dortefen.androidcomponent

import com.dortefen.androidcomponent.action.AsyncAction
import com.dortefen.androidcomponent.action.ObserverAction
import com.dortefen.androidcomponent.action.SyncAction
import com.dortefen.androidcomponent.util.threadFactory

import java.util.ArrayDeque
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class Dispatch {

    var idleCallback: Runnable? = null

    /**
     * Only running async actions count against this limit; sync actions are never throttled.
     */
    private var maxTasks = 15   //默认最大15个并行任务

    private var executorServiceOrNull: ExecutorService? = null

    @get:JvmName("executorService")
    val executorService: ExecutorService
        /**
         * Built at most once under the lock: zero core threads, no upper bound and 60 s idle
         * timeout, while SynchronousQueue hands each task straight to a thread, so concurrency is
         * capped only by maxTasks.
         */
        @Synchronized get() {
            if (executorServiceOrNull == null) {
                executorServiceOrNull = ThreadPoolExecutor(
                    0,
                    Int.MAX_VALUE,
                    60,
                    TimeUnit.SECONDS,
                    SynchronousQueue(),
                    threadFactory("college cube dispatcher", true)
                )
            }
            return executorServiceOrNull!!
        }

    constructor()

    /**
     * With a supplied executor the getter never builds its default pool.
     */
    constructor(executorService: ExecutorService) : this() {
        executorServiceOrNull = executorService
    }

    private val readyAsyncAction = ArrayDeque<ObserverAction>()

    private val runningAsyncAction = ArrayDeque<ObserverAction>()

    private val runningSyncAction = ArrayDeque<ObserverAction>()

    internal fun enqueue(action: ObserverAction) {
        synchronized(this) {
            readyAsyncAction.add(action)
        }
        // Promotion happens after the lock is released, because promoteAndExecute refuses to run
        // while it is held.
        promoteAndExecute()
    }

    @Synchronized
    internal fun executed(action: ObserverAction) {
        runningSyncAction.add(action)
    }

    @Synchronized
    fun getMaxTasks(): Int = maxTasks

    /**
     * Values below 1 throw IllegalArgumentException; raising the limit promotes waiting actions at
     * once.
     */
    fun setMaxTasks(maxTasks: Int) {
        require(maxTasks >= 1) { "max < 1: $maxTasks" }
        synchronized(this) {
            this.maxTasks = maxTasks
        }
        promoteAndExecute()
    }

    fun finished(action: SyncAction) {
        finished(runningSyncAction, action)
    }

    fun finished(action: AsyncAction) {
        finished(runningAsyncAction, action)
    }

    private fun finished(queue: ArrayDeque<ObserverAction>, action: ObserverAction) {
        val idleCallback: Runnable?
        synchronized(this) {
            // Each action must finish exactly once on its own deque; a second call, or the wrong
            // overload, throws.
            if (!queue.remove(action)) throw AssertionError("Action wasn't in queue")
            idleCallback = this.idleCallback
        }

        val isRunning = promoteAndExecute()

        // Example: the last running action finishes with nothing ready, so the running count is 0
        // and the callback runs outside the lock.
        if (!isRunning && idleCallback != null) {
            idleCallback.run()
        }
    }

    private fun promoteAndExecute(): Boolean {
        // Executor submission must happen without this monitor held, so callers inside a
        // synchronized block are rejected.
        if (Thread.holdsLock(this)) {
            throw AssertionError("Thread ${Thread.currentThread().name} MUST NOT hold lock on $this")
        }

        val executableAction = ArrayList<ObserverAction>()
        val isRunning: Boolean
        synchronized(this) {
            val i = readyAsyncAction.iterator()
            // Example: maxTasks 15, 14 running and 3 ready promotes one action and leaves two
            // waiting in order.
            while (i.hasNext() && runningAsyncAction.size < maxTasks) {
                val action = i.next()
                i.remove()
                executableAction.add(action)
                runningAsyncAction.add(action)
            }
            // Sync actions count too, so this stays true while any sync action runs.
            isRunning = runningCallsCount() > 0
        }

        executableAction.forEach { action ->
            if (action is AsyncAction) {
                action.executeOn(executorService)
            }
        }

        return isRunning
    }

    @Synchronized
    fun runningCalls(): List<ObserverAction> =
        Collections.unmodifiableList(runningAsyncAction + runningSyncAction.map { action ->
            action
        })

    @Synchronized
    fun queuedCallsCount(): Int = readyAsyncAction.size

    @Synchronized
    fun runningCallsCount(): Int = runningAsyncAction.size + runningSyncAction.size

    @Synchronized
    fun cancelAll() {
        for (call in readyAsyncAction) {
            call.cancel()
        }

        for (call in runningAsyncAction) {
            call.cancel()
        }

        for (call in runningSyncAction) {
            call.cancel()
        }
    }
}

/*
 * Runs observer methods asynchronously. execute stores each event in a concurrent queue and passes
 * this action to client.dispatch.enqueue. Each later run takes one queued event and calls the
 * reflective base execute. dispatch.finished is called after every run, even a cancelled one.
 */
package com.dortefen.androidcomponent.action

import com.dortefen.androidcomponent.CubeEmit
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService

class AsyncAction(client: CubeEmit, target: Any, subscribeMethodInfo: ObserverMethodAction) : ObserverAction(client, target, subscribeMethodInfo) {
    private val mEvents = ConcurrentLinkedQueue<Any>()
    override fun execute(event: Any) {
        // run() takes no arguments, so each event is queued until a queued action runs.
        mEvents.add(event)
        client.dispatch.enqueue(this)
    }

    fun executeOn(executorService: ExecutorService) {
        executorService.execute(this)
    }

    override fun run() {
        try {
            if (isCancel) {
                return
            }
            // Each run consumes exactly one event, so runs should match enqueues one to one. If
            // the queue is empty, poll returns null and the !! throws; finally still reports
            // finished.
            super.execute(mEvents.poll()!!)
        } catch (e: InterruptedException) {
            // An interrupt marks the action cancelled, so later runs return without delivering.
            isCancel = true
        } finally {
            client.dispatch.finished(this)
        }
    }

    override fun cancel() {
        isCancel = true
    }

}

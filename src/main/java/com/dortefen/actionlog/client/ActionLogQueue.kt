/*
 * Keeps action log records in a bounded in-memory queue shared by producer threads and blocking
 * consumers, with every access guarded by one ReentrantLock. Producers call submit, which appends
 * through addAndTrim; once the queue has reached its cap, the oldest entries are drained down to
 * half the cap and passed to writeToOldLog after the lock is released. Consumers call takeAll,
 * which waits on the condition until the queue is non-empty and then empties it in one batch.
 */
package com.dortefen.actionlog.client

import com.dortefen.actionlog.client.ActionLogController.ActionLogData
import com.dortefen.actionlog.utils.LogPrinter
import java.util.LinkedList
import java.util.concurrent.locks.ReentrantLock

class ActionLogQueue {
    //  需要读写的对象列表
    private val queue = LinkedList<ActionLogData>()


    // 多个生产者多个消费者
    private val lock = ReentrantLock()
    private val dataAvailable = lock.newCondition()

    /**
     * Reacquiring the lock is allowed because ReentrantLock lets addAndTrim's holding thread lock
     * it again.
     */
    private fun signalWaiters() {
        lock.lock()
        try {
            dataAvailable.signalAll()
        } finally {
            lock.unlock()
        }
    }

    /**
     * 取出全部数据，队列为空时阻塞等待
     */
    fun takeAll(): ArrayList<ActionLogData> {
        val tmpList = ArrayList<ActionLogData>()

        try {
            lock.lock()
            LogPrinter.debug("ActionLogQueen", "getAllData lock")
            // The while loop re-checks the size after each wakeup, because another consumer may
            // already have emptied the queue.
            while (queue.size == 0) {
                LogPrinter.debug("ActionLogQueen", "getAllData wait")
                // Waiting ignores thread interrupts, so a consumer leaves only once data arrives.
                dataAvailable.awaitUninterruptibly()
            }
            val iterator = queue.iterator()
            while (iterator.hasNext()) {
                val tmp = iterator.next()
                tmpList.add(tmp)
                iterator.remove()
            }
        } finally {
            lock.unlock()
        }
        return tmpList
    }

    /**
     * 添加数据，不阻塞
     */
    fun submit(info: ActionLogData) {
        // addAndTrim has already released the lock when it returns, so the slow old-log writes
        // never block other producers or consumers.
        val overFlow = addAndTrim(info)
        if (overFlow.size > 0) {
            val iterator = overFlow.iterator()
            while (iterator.hasNext()) {
                val overTmp = iterator.next()
                overTmp.writeToOldLog()
            }
        }
    }

    /**
     * 写队列实现，不阻塞，超出则删除部分数据写老日志
     */
    fun addAndTrim(info: ActionLogData): ArrayList<ActionLogData> {
        val tmpList = ArrayList<ActionLogData>()
        lock.lock()
        val c = queue.size
        try {
            if (c >= MAX_QUEEN_SIZE) {
                LogPrinter.debug("ActionLogQueen", "size >= MAX_QUEEN_SIZE")
                val iterator = queue.iterator()
                // Example: at size 350, entries are removed from the head while the size exceeds
                // 175, so 175 are returned, and the new record then brings the queue to 176.
                while (iterator.hasNext() and (queue.size > MAX_QUEEN_SIZE / 2)
                ) {
                    val tmp = iterator.next()
                    tmpList.add(tmp)
                    iterator.remove()
                }
            }
            queue.add(info)
            // Consumers only wait while the queue is empty, so waking them is needed only when
            // this add made it non-empty.
            if (c == 0) {
                signalWaiters()
            }
        } finally {
            lock.unlock()
        }
        return tmpList
    }

    companion object {
        private const val MAX_QUEEN_SIZE = 350
    }
}

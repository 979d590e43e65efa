/*
 * Queues Runnables and hands them to the wrapped executor one at a time. execute and scheduleNext
 * share the queue and mActive under the object's lock.
 */
package com.dortefen.rn.support.module.asyncstorage;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs tasks one after another, in the order given, on the executor it wraps.
 */
public class SerialExecutor implements Executor {
    private final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();
    private final Executor executor;
    private Runnable mActive;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(final Runnable r) {
        mTasks.offer(new Runnable() {
            @Override
            public void run() {
                // scheduleNext runs in finally, so a task that throws still starts the next one;
                // without it the queue would stall with mActive still set.
                try {
                    r.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        if (mActive == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        if ((mActive = mTasks.poll()) != null) {
            executor.execute(mActive);
        }
    }
}

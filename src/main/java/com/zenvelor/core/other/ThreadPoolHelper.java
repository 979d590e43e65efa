/*
 * Builds one process-wide executor on first request, using double-checked locking so concurrent
 * first callers still share a single pool.
 */
package com.zenvelor.core.other;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SDK内部共用的线程池。任务之间可能互相等待（合成任务等待片段完成），所以线程数不设上限，
 * 空闲线程60秒后回收。
 */
public class ThreadPoolHelper {

    /**
     * volatile so a thread that sees a non-null value in the unlocked check also sees the fully
     * built executor.
     */
    private static volatile ExecutorService threadPool;

    public static ExecutorService getThreadPool() {
        if (threadPool == null) {
            synchronized (ThreadPoolHelper.class) {
                if (threadPool == null) {
                    // Zero core threads plus a SynchronousQueue means a task is never queued: it
                    // goes to an idle thread or a new one, and idle threads end after 60 seconds.
                    threadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                            new SynchronousQueue<Runnable>(), new ThreadFactory() {
                        private final AtomicInteger count = new AtomicInteger();

                        @Override
                        public Thread newThread(Runnable r) {
                            Thread thread = new Thread(r, "zenvelor_pool_" + count.incrementAndGet());
                            // Daemon threads do not keep the JVM alive when other threads finish.
                            thread.setDaemon(true);
                            return thread;
                        }
                    });
                }
            }
        }
        return threadPool;
    }
}

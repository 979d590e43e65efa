/*
 * Keeps one lazily built, process-wide pool with a fixed thread count and an unbounded queue,
 * reached only through getInstance.
 */
package com.dortefen.mobile.middle.mis.base.route.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The router's pool: interceptors and activity starts run here, off the caller's thread.
 */
public class DefaultPoolExecutor extends ThreadPoolExecutor {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int POOL_SIZE = CPU_COUNT + 1;
    private static volatile DefaultPoolExecutor instance;

    private DefaultPoolExecutor() {
        // Core and maximum size are equal, so the pool never grows past POOL_SIZE: 8 processors
        // give 9 threads, and extra tasks wait in the LinkedBlockingQueue rather than being
        // rejected.
        super(POOL_SIZE, POOL_SIZE, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "MRouter-pool-" + count.getAndIncrement());
                // Daemon threads do not keep the process alive on their own.
                thread.setDaemon(true);
                return thread;
            }
        });
        // Lets even core threads end after 30 idle seconds, so an idle pool holds no threads.
        allowCoreThreadTimeOut(true);
    }

    public static DefaultPoolExecutor getInstance() {
        // Double-checked locking; the volatile field makes the built instance visible to other
        // threads.
        if (instance == null) {
            synchronized (DefaultPoolExecutor.class) {
                if (instance == null) {
                    instance = new DefaultPoolExecutor();
                }
            }
        }
        return instance;
    }
}

/*
 * Keeps one static main-thread Handler and one cached pool of daemon threads, both shared by every
 * caller. execute wraps each task so that a NamedRunnable's name labels the worker thread only
 * while that task runs.
 */
package com.dortefen.loginsdk.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's threads: execute runs work on a background pool, post and runOnUiThread run on the main
 * thread.
 */
public final class MainThreadExecutor {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The cached pool reuses idle threads and creates new ones without a fixed limit. Daemon
     * threads do not keep the process alive.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "LoginSdkTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    private MainThreadExecutor() {
    }

    public static void execute(final Runnable runnable) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                Thread current = Thread.currentThread();
                String oldName = current.getName();
                if (runnable instanceof NamedRunnable) {
                    current.setName(((NamedRunnable) runnable).getName());
                }
                try {
                    runnable.run();
                } finally {
                    // The old name is restored in finally, so a reused pool thread never keeps an
                    // earlier task's name, even when run throws.
                    current.setName(oldName);
                }
            }
        });
    }

    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Runs at once when already on the main thread, else posts.
     */
    public static void runOnUiThread(Runnable runnable) {
        // Comparing loopers tells whether the caller is on the main thread. There the runnable
        // runs inline, before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}

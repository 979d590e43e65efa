package com.android.gmacs.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds process-wide executors that are created lazily under the class lock. One posts tasks to
 * the main looper through a Handler, and runOnUiThread uses it only when the caller is on another
 * thread. The other is a shared three-thread pool for background work.
 */
public class ExecutorUtil {

    private static Executor uiExecutor;

    private static Executor ioExecutor;

    private static Handler mainHandler;

    private synchronized static Executor getUiExecutor() {
        if (uiExecutor == null) {
            mainHandler = new Handler(Looper.getMainLooper());
            uiExecutor = new Executor() {
                @Override
                public void execute(@NonNull Runnable command) {
                    mainHandler.post(command);
                }
            };
        }
        return uiExecutor;
    }

    public synchronized static Executor getIOExecutor() {
        if (ioExecutor == null) {
            // With core and max both 3, at most three tasks run at once. The unbounded queue makes
            // further tasks wait rather than be rejected, and allowCoreThreadTimeOut lets threads
            // that have been idle for 5 seconds exit.
            ioExecutor = new ThreadPoolExecutor(3, 3, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            ((ThreadPoolExecutor)ioExecutor).allowCoreThreadTimeOut(true);
        }
        return ioExecutor;
    }

    public static void runOnUiThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // On the main thread the runnable runs synchronously before this returns. From any other
        // thread it is posted and runs later, after messages already queued.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            getUiExecutor().execute(runnable);
        } else {
            runnable.run();
        }
    }
}

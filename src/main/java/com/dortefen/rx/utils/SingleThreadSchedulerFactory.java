/*
 * Builds RxJava schedulers that each run their work on a newly started HandlerThread of their own.
 * Each thread is named from an optional prefix and a process-wide counter. Exceptions thrown by
 * scheduled work are caught and logged inside the handler, so they do not escape to the thread's
 * looper.
 */
package com.dortefen.rx.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import rx.Scheduler;
import rx.android.schedulers.HandlerScheduler;

public class SingleThreadSchedulerFactory {
    private static final AtomicInteger mCounter = new AtomicInteger();

    public static Scheduler create(String name) {
        StringBuilder threadName = new StringBuilder();
        if (!TextUtils.isEmpty(name)) {
            threadName.append(name);
            threadName.append("#");
        }
        // The counter makes each name unique: the name "db" gives "db#SingleThreadScheduler#1" and
        // then "db#SingleThreadScheduler#2", and a null or empty name drops the prefix.
        threadName.append("SingleThreadScheduler#").append(mCounter.incrementAndGet());
        threadName.trimToSize();

        HandlerThread mHandlerThread = new HandlerThread(threadName.toString());
        // The thread must be started before getLooper(), which blocks until the looper exists.
        mHandlerThread.start();
        return HandlerScheduler.from(new WubaHandler(mHandlerThread.getLooper()));
    }

    private static class WubaHandler extends Handler {

        public WubaHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            String threadName = "";
            try {
                super.dispatchMessage(msg);
            } catch (Throwable t) {
                if (getLooper() != null && getLooper().getThread() != null) {
                    threadName = getLooper().getThread().getName();
                }
                Log.e("SingleThreadScheduler", threadName + "线程运行出错, message = " + msg + " ,    error = " + t);
            }
        }
    }
}

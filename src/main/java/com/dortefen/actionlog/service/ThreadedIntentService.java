/*
 * Runs each start request's Intent on one background HandlerThread, one at a time in arrival
 * order. onCreate builds the thread and its handler, and getHandler returns null until then. Each
 * start passes through onStartCommand and onStart into a Message that carries the Intent and its
 * start id. The handler calls onHandleIntent and then stopSelf with that id. onDestroy quits the
 * looper, which ends the thread.
 */
package com.dortefen.actionlog.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

public abstract class ThreadedIntentService extends Service {


    /**
     * These are volatile so values written in onCreate are seen by other threads, such as callers
     * of getHandler.
     */
    private volatile Looper looper;
    private volatile ServiceHandler handler;
    private String threadName;
    /**
     * It is read only by onStartCommand to choose between redelivering the Intent after the
     * process is killed and not restarting.
     */
    private boolean redeliver;

    //线程操作
    public Handler getHandler() {
        return handler;
    }


    /**
     * Subclasses do their work here on the background thread; the intent may be null.
     */
    @WorkerThread
    protected abstract void onHandleIntent(@Nullable Intent intent);


    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
            // Stops only when msg.arg1 is the latest start id, so a later start keeps it running.
            stopSelf(msg.arg1);
        }
    }


    public ThreadedIntentService(String threadName) {
        this.threadName = threadName;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("IntentService[" + threadName + "]");
        thread.start();
        // getLooper blocks until the new thread has prepared its looper, so the handler is never
        // bound to a null looper.
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }


    @Override
    public void onDestroy() {
        // quit drops queued messages, so Intents not yet handled are discarded.
        looper.quit();
    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
    }


    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        onStart(intent, startId);
        return redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }
}

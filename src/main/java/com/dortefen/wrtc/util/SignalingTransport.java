package com.dortefen.wrtc.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The single signalling thread. The room client and its WebSocket run every task here in order,
 * so room state needs no locks. After requestStop the queued tasks still run, and later ones are
 * dropped.
 */
public class SignalingTransport implements Executor {

    private static final String TAG = "SignalingTransport";

    private ExecutorService executor;
    private volatile Thread thread;
    private volatile boolean stopped;

    public synchronized void initialize() {
        if (executor != null) {
            return;
        }
        stopped = false;
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread t = new Thread(runnable, "wrtc-signaling");
            t.setDaemon(true);
            thread = t;
            return t;
        });
    }

    @Override
    public synchronized void execute(Runnable command) {
        if (executor == null || stopped) {
            Logger.debug(TAG, "execute() , transport stopped, task dropped");
            return;
        }
        try {
            executor.execute(command);
        } catch (RejectedExecutionException e) {
            Logger.debug(TAG, "execute() , rejected = [" + e.getMessage() + "]");
        }
    }

    public synchronized void requestStop() {
        stopped = true;
        if (executor != null) {
            executor.shutdown();
        }
    }

    public boolean checkIsOnValidThread() {
        return Thread.currentThread() == thread;
    }
}

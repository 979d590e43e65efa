package com.android.gmacs.downloader.resumable;

import java.util.HashMap;

/**
 * Per-URL record of listeners keyed by string, the request, and a stop flag read without locking.
 */
public class TaskDescriptor {

    public HashMap<String, ResponseListener> listeners = new HashMap<>();
    public Request request;
    private volatile boolean stopped;

    public boolean isStop() {
        return stopped;
    }

    public synchronized void setStop(boolean stop) {
        this.stopped = stop;
    }
}

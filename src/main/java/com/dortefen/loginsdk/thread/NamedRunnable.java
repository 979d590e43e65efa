package com.dortefen.loginsdk.thread;

/**
 * A task for MainThreadExecutor.execute; the name becomes the worker thread's name while it runs.
 */
public abstract class NamedRunnable implements Runnable {
    private final String name;

    public NamedRunnable() {
        this("LoginSdkTask");
    }

    public NamedRunnable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

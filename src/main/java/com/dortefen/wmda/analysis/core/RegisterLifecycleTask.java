/*
 * Wraps one DataAnalysisLifeCycleHelper so it can be added as an observer of the whole app
 * process's lifecycle from a posted Runnable.
 */
package com.dortefen.wmda.analysis.core;

import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * 在主线程把观察者注册到 ProcessLifecycleOwner（非主线程调用 init 时使用）
 */
public final class RegisterLifecycleTask implements Runnable {

    private final DataAnalysisLifeCycleHelper helper;

    public RegisterLifecycleTask(DataAnalysisLifeCycleHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        // The androidx Lifecycle expects addObserver on the main thread, which is why this work
        // runs as a task.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(helper);
    }
}

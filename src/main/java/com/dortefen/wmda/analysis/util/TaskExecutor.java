package com.dortefen.wmda.analysis.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * sdk 的工作线程：事件入库、UUID 注册和事件上报都在这一个线程上按提交顺序执行
 */
public final class TaskExecutor {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "DataAnalysis-worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    private TaskExecutor() {
    }

    public static ExecutorService getExecutor() {
        return executor;
    }
}

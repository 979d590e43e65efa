/*
 * Runs GL work on a dedicated HandlerThread that owns an EGL10SurfaceEnv. initialize() posts
 * MSG_INIT; on the thread this queues MSG_INIT_EGL, which creates the EGL environment and calls
 * the ready callback there. postTask appends to a shared list that MSG_DO_CACHED_TASK messages
 * drain one task at a time, in order. release() queues MSG_QUIT, which runs the remaining tasks,
 * releases EGL and stops the looper.
 */
package com.zenvelor.editor.export;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zenvelor.core.preview.gl.EGL10SurfaceEnv;

import java.util.ArrayList;

public class FilterRenderThread {
    private HandlerThread thread;
    private RenderHandler handler;

    private RenderInitCallback initCallback;

    /**
     * Opened on the render thread after EGL setup and after an urgent task has run.
     */
    private ConditionVariable initCondition = new ConditionVariable();

    private final ArrayList<Runnable> taskQueue = new ArrayList<>();

    //egl环境配置
    private EGL10SurfaceEnv eglEnv;
    private Runnable pendingTask;

    FilterRenderThread(String name) {
        // HandlerThread.getLooper() waits until the started thread has its looper, so the handler
        // can be built right away.
        thread = new HandlerThread(name);
        thread.start();
        handler = new RenderHandler(thread.getLooper());
    }

    public void initialize(RenderInitCallback callback) {
        setInitCallback(callback);
        handler.sendEmptyMessage(RenderHandler.MSG_INIT);
    }

    void postTask(Runnable task) {
        // Guarded by its own lock, because callers on other threads append while the render thread
        // removes.
        synchronized (taskQueue) {
            taskQueue.add(task);
        }
        // The message goes to the front of the queue, ahead of messages already waiting. If two
        // callers race past this check, the extra message just runs the next task in order or
        // finds the list empty.
        if (!handler.hasMessages(RenderHandler.MSG_DO_CACHED_TASK)) {
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(RenderHandler.MSG_DO_CACHED_TASK));
        }
    }

    /**
     * Uses eglEnv, which exists only after MSG_INIT_EGL has run, and should be called on the
     * render thread that created it. The swap time is logged in milliseconds.
     */
    void swapBuffers() {

        long start = System.nanoTime();
        eglEnv.swap();
        long end = System.nanoTime();
        Log.e("FilterRenderer", "swapBuffers time :" + (end - start) / 1000000);
    }

    public void release() {
        handler.sendEmptyMessage(RenderHandler.MSG_QUIT);
    }

    private void setInitCallback(RenderInitCallback callback) {
        // A null callback keeps any callback already set.
        if (callback != null) {
            this.initCallback = callback;
        }
    }

    public interface RenderInitCallback {
        void onReady(FilterRenderThread renderThread);
    }

    private class RenderHandler extends Handler {

        /**
         * 开始启动线程
         */
        private static final int MSG_INIT = 0;
        /**
         * 初始化配置EGL
         */
        private static final int MSG_INIT_EGL = 1;
        /**
         * 执行缓存的任务
         */
        private static final int MSG_DO_CACHED_TASK = 1000;
        /**
         * 执行紧急任务
         */
        private static final int MSG_DO_URGENT_TASK = 1001;

        /**
         * 退出信号
         */
        private static final int MSG_QUIT = 4;

        RenderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    prepare();
                    break;
                case MSG_INIT_EGL:
                    onInitEGLWindow();
                    break;
                case MSG_QUIT:
                    quitRenderer();
                    break;
                case MSG_DO_CACHED_TASK:
                    runNextTask();
                    break;
                case MSG_DO_URGENT_TASK:
                    if (pendingTask != null) {
                        // The task runs at most once and is cleared, and initCondition is opened
                        // even if the task throws.
                        try {
                            pendingTask.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        pendingTask = null;
                    }
                    initCondition.open();
                    break;
            }
        }

        private void prepare() {
            sendEmptyMessage(MSG_INIT_EGL);
        }

        private void onInitEGLWindow() {
            // Created once; a later init reuses it. The callback fires once and is cleared, so it
            // is not repeated without a new initialize call.
            if (eglEnv == null) {
                eglEnv = new EGL10SurfaceEnv(null, null, 2);
            }
            if (initCallback != null) {
                initCallback.onReady(FilterRenderThread.this);
                initCallback = null;
            }
            initCondition.open();
        }

        /**
         * 执行队列中的指令   有一定的顺序要求，因此需要队列来保证
         */
        private void runNextTask() {
            Runnable task = null;
            // Only the removal happens under the lock, so postTask callers are not blocked while a
            // task runs.
            synchronized (taskQueue) {
                if (!taskQueue.isEmpty()) {
                    task = taskQueue.remove(0);
                }
            }

            if (task != null) {
                try {
                    task.run();
                } catch (Exception e) {
                    Log.e("FilterRenderer", e.toString() + "--doHandleRunnable");
                    e.printStackTrace();
                } finally {
                    // Re-posting in finally keeps the queue moving after a failing task. A message
                    // that finds the list empty posts nothing, which ends the chain.
                    if (!handler.hasMessages(MSG_DO_CACHED_TASK)) {
                        handler.sendEmptyMessage(MSG_DO_CACHED_TASK);
                    }
                }
            }
        }

        private void quitRenderer() {
            // The lock is held while the leftover tasks run, so concurrent postTask callers wait.
            // EGL is released only after those tasks finish, and the thread quits last.
            synchronized (taskQueue) {
                while (!taskQueue.isEmpty()) {
                    Runnable task = taskQueue.remove(0);
                    try {
                        task.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (eglEnv != null) {
                eglEnv.release();
            }
            thread.quit();
        }
    }
}

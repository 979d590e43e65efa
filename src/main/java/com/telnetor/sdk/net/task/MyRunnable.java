/*
 * A unit of work run by BaseAsyncTask, carrying a tag, a cancel flag and the AsyncTaskState last
 * set by its task.
 */
package com.telnetor.sdk.net.task;

public abstract class MyRunnable implements Runnable {

    protected boolean isCancel = false;
    protected AsyncTaskState state;
    protected String tag;

    public MyRunnable(String tag) {
        this.tag = tag;
    }

    /**
     * 未取消时执行任务
     */
    public void start() {
        // Only start checks the flag. BaseAsyncTask calls run() directly, so run must check
        // isCancel itself to stop after a cancel.
        if(!isCancel)
            run();
    }

    public boolean cancel() {
        isCancel = true;
        return true;
    }

    public void onCancelled() {

    }

    public boolean pause() {
        return false;
    }

    public void onPause() {

    }

    public void setState(AsyncTaskState state) {
        this.state = state;
    }

    public AsyncTaskState getState() {
        return state;
    }
}

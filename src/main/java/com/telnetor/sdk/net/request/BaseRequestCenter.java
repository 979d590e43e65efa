/*
 * Base for request groups: subclasses wrap work in a MyRunnable and queue it with execute. The
 * clear methods drop or cancel queued work through the shared AsyncTaskManager singleton, and the
 * callback methods are empty here.
 */
package com.telnetor.sdk.net.request;

import com.telnetor.sdk.net.callback.IRequestCallBack;
import com.telnetor.sdk.net.task.AsyncTaskManager;
import com.telnetor.sdk.net.task.MyRunnable;

import java.util.HashMap;

/**
 * 请求中心基类，通过异步任务管理器执行任务
 */

public class BaseRequestCenter implements IRequestCallBack {
    public void test() {

    }

    public void onSuccess(String requestID, Object result, HashMap extra) {
    }

    public void onFail(String requestID, String errCode, String errMsg, HashMap extra) {
    }

    protected void execute(String tag, MyRunnable runnable) {
        AsyncTaskManager.getInstance().executeTask(tag, runnable);
    }

    public void clearQueue() {
        AsyncTaskManager.getInstance().clearQueue();
    }

    /**
     * Matches exact tags; clearTasksByStartTag matches by prefix instead.
     */
    public void clearTasksByWholeTag(String tag) {
        AsyncTaskManager.getInstance().clearTasksByWholeTag(tag);
    }

    public void clearTasksByStartTag(String tag) {
        AsyncTaskManager.getInstance().clearTasksByStartTag(tag);
    }
}

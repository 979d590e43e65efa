/*
 * Abstract base for a request task that holds the request id, URL and body parameters, and the UI
 * callback. Cancelling first asks RequestManager to cancel by the inherited tag, then defers to
 * MyRunnable's cancel. onCancelled does nothing.
 */
package com.telnetor.sdk.net;

import com.telnetor.sdk.net.callback.IRequestUICallBack;
import com.telnetor.sdk.net.task.MyRunnable;

/**
 * 实现任务取消
 */
public abstract class MyRequestRunnable extends MyRunnable {

    protected String requestID;
    protected ParamsArrayList urlParams;
    protected ParamsArrayList bodyParams;
    protected IRequestUICallBack callback;

    public MyRequestRunnable(String requestID, String reqTag, ParamsArrayList urlParams, ParamsArrayList bodyParams, IRequestUICallBack callBack) {
        super(reqTag);
        this.requestID = requestID;
        this.urlParams = urlParams;
        this.bodyParams = bodyParams;
        this.callback = callBack;
    }

    @Override
    public boolean cancel() {
        RequestManager.getInstance().cancel(tag);
        return super.cancel();
    }

    @Override
    public void onCancelled() {
    }
}

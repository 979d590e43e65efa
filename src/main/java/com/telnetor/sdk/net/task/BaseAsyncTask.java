/*
 * Wraps a MyRunnable in an Android AsyncTask. Each lifecycle step is mirrored into the runnable's
 * state and reported to the callback, which AsyncTaskManager uses to free running slots. A
 * finished task reports COMPLETE, or CANCEL instead if it was cancelled, since AsyncTask calls
 * only one of onPostExecute and onCancelled.
 */
package com.telnetor.sdk.net.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.telnetor.sdk.net.callback.IActionCallBack;

import java.util.HashMap;

/**
 * 异步任务基类
 */

public class BaseAsyncTask extends AsyncTask {
    protected MyRunnable mRun;
    protected String mTag;
    private IActionCallBack mCallBack;

    /**
     * The runnable must be non-null, and the CREATE report goes out before the task is queued.
     */
    public BaseAsyncTask(String tag, MyRunnable runnable, IActionCallBack callBack) {
        mTag = tag;
        mRun = runnable;
        mCallBack = callBack;

        runnable.setState(AsyncTaskState.CREATE);
        reportAction(AsyncTaskState.CREATE.ordinal(), this, null);

    }

    public MyRunnable getRunnable() {
        return mRun;
    }

    // 任务执行的准备环节，可做一些初始化操作或UI控件状态的更新
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mRun.setState(AsyncTaskState.PREPARE);
        reportAction(AsyncTaskState.PREPARE.ordinal(), this, null);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Runs on the worker thread, so the RUNNING callback arrives off the main thread.
        reportAction(AsyncTaskState.RUNNING.ordinal(), this, null);

        mRun.setState(AsyncTaskState.RUNNING);
        try {
            mRun.run();
        } catch (Exception e) {
            mRun.setState(AsyncTaskState.ERROR);
            e.printStackTrace();
        }

        return null;
    }

    // 任务执行结束后的流程，可做UI通知
    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (mRun.getState() != AsyncTaskState.ERROR)
            mRun.setState(AsyncTaskState.COMPLETE);
        reportAction(AsyncTaskState.COMPLETE.ordinal(), this, null);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        mRun.setState(AsyncTaskState.CANCEL);
        mRun.onCancelled();
        reportAction(AsyncTaskState.CANCEL.ordinal(), this, null);
    }

    /**
     * 提供相同比较的方法
     */
    public boolean compareWholeTag(String tag) {
        // An empty or null argument never matches.
        boolean state = false;
        if (!TextUtils.isEmpty(tag) && tag.equals(mTag)) {
            state = true;
        }

        return state;
    }

    /**
     * 提供前缀相同的比较方法
     */
    public boolean compareByStartTag(String tag) {
        boolean state = false;
        // Any task with a non-empty tag matches an empty prefix.
        if (!TextUtils.isEmpty(mTag) && mTag.startsWith(tag)) {
            state = true;
        }

        return state;
    }


    protected void reportAction(int act, Object data, HashMap extra) {
        if (mCallBack != null) {
            mCallBack.onActionCallBack(act, data, extra);
        }
    }

}

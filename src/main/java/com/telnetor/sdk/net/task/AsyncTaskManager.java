/*
 * Runs tasks with at most eight active at once. executeTaskOnExecutor puts a task in runningQueue
 * and starts it, or parks it in waitingQueue when runningQueue is full. Each BaseAsyncTask reports
 * its states back through onActionCallBack, and a CANCEL or COMPLETE removes it from runningQueue
 * and starts the oldest waiting task. All queues are static, so every caller shares one set of
 * limits.
 */
package com.telnetor.sdk.net.task;

import com.telnetor.sdk.net.callback.IActionCallBack;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 异步任务管理类
 */

public class AsyncTaskManager implements IActionCallBack {
    private static final int CORE_POOL_SIZE = 8;
    private static AsyncTaskManager mInstance;
    private static LinkedBlockingQueue<Runnable> poolQueue = new LinkedBlockingQueue<Runnable>();
    private static LinkedBlockingQueue<BaseAsyncTask> waitingQueue = new LinkedBlockingQueue<BaseAsyncTask>();
    /**
     * Capacity equals CORE_POOL_SIZE; the size check in executeTaskOnExecutor keeps offers within
     * it.
     */
    private static LinkedBlockingQueue<BaseAsyncTask> runningQueue = new LinkedBlockingQueue<BaseAsyncTask>(CORE_POOL_SIZE);
    /**
     * Because poolQueue is unbounded, the pool queues extra work rather than growing past its
     * eight core threads.
     */
    private static ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, 200, 10, TimeUnit.SECONDS, poolQueue);

    private AsyncTaskManager() {

    }

    public static AsyncTaskManager getInstance() {
        if (mInstance == null) {
            synchronized (AsyncTaskManager.class) {
                if (mInstance == null) {
                    mInstance = new AsyncTaskManager();
                }
            }
        }

		return mInstance;
	}

	/**
	 * 放到指定的执行器中执行，运行队列已满时放入等待队列
	 * @param exec
	 * @param task
	 */
	public void executeTaskOnExecutor(Executor exec, BaseAsyncTask task)
	{
        // Example: with eight tasks running, a ninth goes to waitingQueue and starts only after
        // one of the eight reports COMPLETE or CANCEL.
        if (runningQueue.size() == CORE_POOL_SIZE) {
            // 转存到等待队列中
            waitingQueue.offer(task);
        } else {
            runningQueue.offer(task);
            if (exec != null) {
                // The task itself is passed as the AsyncTask parameter, and a null executor falls
                // back to the shared pool.
                task.executeOnExecutor(exec, task);
            } else {
                task.executeOnExecutor(sExecutor, task);
            }
        }
	}

    public void executeTaskOnExecutor(Executor exec, String tag, MyRunnable runnable) {
        BaseAsyncTask task = new BaseAsyncTask(tag, runnable, this);
        executeTaskOnExecutor(exec, task);
    }

    public void executeTask(BaseAsyncTask task) {
        executeTaskOnExecutor(sExecutor, task);
    }

    public void executeTask(String tag, MyRunnable runnable) {
        BaseAsyncTask task = new BaseAsyncTask(tag, runnable, this);
        executeTask(task);
    }

    /**
	 * 清空线程池中的任务队列
	 */
	public void clearQueue()
	{
        if (poolQueue != null) {
            poolQueue.clear();
        }

        // Waiting tasks are cleared before running ones are cancelled, so the CANCEL callbacks
        // find nothing left to promote.
        waitingQueue.clear();

        for (BaseAsyncTask task : runningQueue) {
            cancelTask(task);
        }
	}

    /**
     * 初始化任务队列
     */
    public void initQueue() {
        // Unlike clearQueue, this leaves running tasks alone.
        if (poolQueue != null) {
            poolQueue.clear();
        }

        waitingQueue.clear();
    }

    /**
     * 依据tag标记清除队列中的任务
     */
    public void clearTasksByWholeTag(String tag) {
        // LinkedBlockingQueue iterators are weakly consistent, so removing an element inside this
        // loop does not throw.
        for (BaseAsyncTask task : waitingQueue) {
            if (task.compareWholeTag(tag)) {
                waitingQueue.remove(task);
            }
        }

        // Running tasks are only cancelled here; they leave runningQueue when their CANCEL
        // callback reaches onTaskComplete.
        for (BaseAsyncTask task : runningQueue) {
            if (task.compareWholeTag(tag)) {
                cancelTask(task);
            }
        }
    }

    /**
     * 依据前缀清除队列中的任务
     */
    public void clearTasksByStartTag(String tag) {
        for (BaseAsyncTask task : waitingQueue) {
            if (task.compareByStartTag(tag)) {
                waitingQueue.remove(task);
            }
        }

        for (BaseAsyncTask task : runningQueue) {
            if (task.compareByStartTag(tag)) {
                cancelTask(task);
            }
        }
    }


    /**
     * 停止并释放相关的runnable
     */
    private void cancelTask(BaseAsyncTask task) {
        if (task == null) {
            return;
        }

        // cancel(true) lets AsyncTask interrupt a running thread, and the runnable's own cancel
        // flag is set as well.
        task.cancel(true);
        // 回收一些资源
        MyRunnable runnable = task.getRunnable();
        if(runnable != null)
        {
            runnable.cancel();
        }
    }

    /**
     * 任务执行完后，从运行队列中移除，并尝试执行下一任务
     */
    protected void onTaskComplete(BaseAsyncTask task) {
        if (runningQueue.contains(task)) {
            runningQueue.remove(task);
        }

        executeNextTask();
    }

    /**
     * 按等待队列的次序执行下一任务
     */
    protected void executeNextTask() {
        BaseAsyncTask temp = waitingQueue.poll();

        if(temp != null) {
            executeTask(temp);
        }
    }

    @Override
    public void onActionCallBack(int act, Object data, HashMap extra) {
        // CREATE, PREPARE and RUNNING reports are ignored; only the two end states free a slot.
        if (act == AsyncTaskState.CANCEL.ordinal()) {
            onTaskComplete((BaseAsyncTask)data);
        } else if (act == AsyncTaskState.COMPLETE.ordinal()) {
            onTaskComplete((BaseAsyncTask)data);
        }
    }
}

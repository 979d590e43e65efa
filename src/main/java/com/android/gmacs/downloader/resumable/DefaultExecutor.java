/*
 * Wraps one ThreadPoolExecutor held in a static field, so every user of the singleton shares it;
 * init must run first, and execute throws until it has.
 */
package com.android.gmacs.downloader.resumable;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultExecutor implements IExecutor {
	private static ThreadPoolExecutor executor;
	
	private DefaultExecutor() {
	};
	
	public static DefaultExecutor getInstance() {
		return DefaultExecutor.ExecutorHolder.instance;
	}

	@Override
	public void execute(final Runnable runnable) {
		if (executor == null) {
			throw new RuntimeException("please init Executor by calling init()");
		}
		if (null != runnable) {
			executor.execute(runnable);
		}
	}

	public synchronized void init(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit) {
		if (executor == null) {
			// With an unbounded queue the pool never grows past corePoolSize, and only the sizes
			// from the first init call are used.
			executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, new LinkedBlockingDeque<Runnable>());
			executor.allowCoreThreadTimeOut(true);
		}
	}

	private static class ExecutorHolder {
		public static DefaultExecutor instance = new DefaultExecutor();
	}
}

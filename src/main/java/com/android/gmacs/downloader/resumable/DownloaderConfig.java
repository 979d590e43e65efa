/*
 * Carries the settings that DownloadRequestManager.init reads: the download directory and the
 * context, which both constructors require, the thread pool sizes passed to DefaultExecutor, and
 * optional class names for a custom executor, retry policy or cache.
 */
package com.android.gmacs.downloader.resumable;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class DownloaderConfig {
	/** 必须提供的两个参数 */
	public File downloadDir;
	/**
	 * Both constructors keep the application context, so an Activity passed in is not retained by
	 * this long-lived object.
	 */
	public Context context;
	
	public int corePoolSize;
	/**
	 * Also caps the number of pooled download buffers in ByteArrayPool.
	 */
	public int maximumPoolSize;
	public long keepAliveTime;
	public TimeUnit unit;
	/**
	 * The three class names are set only by direct assignment, because neither the constructors
	 * nor the Builder fill them; each must name a class with a public no-argument constructor.
	 */
	public String executorClassName;
	public String retryPolicyClassName;
	public String cacheClassName;

	public DownloaderConfig(File downloadDir, Context context) {
		// Defaults to 4 core and 4 maximum threads, with idle threads kept for 10 seconds.
		this(downloadDir, context, 4, 4, 10, TimeUnit.SECONDS);
	}

	public DownloaderConfig(File downloadDir, Context context, int corePoolSize,
			int maximumPoolSize, long keepAliveTime, TimeUnit unit) {
		if ( null == downloadDir || null == context ) {
			throw new IllegalArgumentException( "please give the appropriate parameters" );
		} else {
			this.downloadDir = downloadDir;
			this.context = context.getApplicationContext();
			this.corePoolSize = corePoolSize;
			this.maximumPoolSize = maximumPoolSize;
			this.keepAliveTime = keepAliveTime;
			this.unit = unit;
		}
	}

	private DownloaderConfig(Builder builder) {
		if (null == builder.downloadDir || null == builder.context) {
			throw new IllegalArgumentException( "please give the appropriate parameters" );
		} else {
			downloadDir = builder.downloadDir;
			context = builder.context.getApplicationContext();
			this.corePoolSize = builder.corePoolSize;
			this.maximumPoolSize = builder.maximumPoolSize;
			this.keepAliveTime = builder.keepAliveTime;
			this.unit = builder.unit;
		}
	}

	
	/**
	 * Builder fields start at 0 and null, and create copies them unchanged, checking only the
	 * directory and the context.
	 */
	public static final class Builder {
		public File downloadDir;
		public Context context;
		public int corePoolSize;
		public int maximumPoolSize;
		public long keepAliveTime;
		public TimeUnit unit;

		public Builder() {
		}

		public DownloaderConfig create() {
			return new DownloaderConfig(this);
		}

		public Builder setContext(Context context) {
			this.context = context;
			return this;
		}

		public Builder setCorePoolSize(int corePoolSize) {
			this.corePoolSize = corePoolSize;
			return this;
		}

		public Builder setDownloadDir(File downloadDir) {
			this.downloadDir = downloadDir;
			return this;
		}

		public Builder setKeepAliveTime(long keepAliveTime) {
			this.keepAliveTime = keepAliveTime;
			return this;
		}

		public Builder setMaximumPoolSize(int maximumPoolSize) {
			this.maximumPoolSize = maximumPoolSize;
			return this;
		}

		public Builder setUnit(TimeUnit unit) {
			this.unit = unit;
			return this;
		}
	}

}

/*
 * Static entry point for resumable downloads. start launches a task only when the URL has no
 * TaskDescriptor in tasks yet; later callers for that URL add a listener, keyed by certificate, to
 * the same descriptor. pause and unRegisterListener act on those listeners, getDownloadState reads
 * the descriptor or the cached DownloadInfo, and cancel drops the descriptor and deletes the file.
 * The executor, cache and retry policy are chosen once by init, which the static block runs with
 * the default directory when the class loads.
 */
package com.android.gmacs.downloader.resumable;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.MainThread;

import com.android.gmacs.utils.ExecutorUtil;
import com.android.gmacs.utils.FileUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.common.gmacs.utils.GLog;
import com.common.gmacs.utils.StringUtil;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadRequestManager {

	private static Context context;
	/**
	 * One entry per URL; its presence is what makes start reuse an existing descriptor instead of
	 * launching another task.
	 */
	static ConcurrentHashMap<String, TaskDescriptor> tasks = new ConcurrentHashMap<>();
	public static IRetryPolicy retryPolicy = DefaultRetryPolicy.getInstance();
	private static String tag = DownloadRequestManager.class.getSimpleName();
	private static volatile boolean initialized = false;
	private static IExecutor executor = DefaultExecutor.getInstance();
	private static ICache cache = DefaultCache.getInstance();

	static {
		init(new DownloaderConfig(FileUtil.getFileDir(UIKitEnvi.appContext, "WChat/downloads"), UIKitEnvi.appContext));
	}
	
	static void releaseIfIdle() {
		// Only when no URL is tracked are the pooled buffers released and, before Android O, the
		// guardian service started by start stopped.
		if( tasks.isEmpty() ) {
			ByteArrayPool.getInstance().clearPool();
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
				DownloadRequestManager.context.stopService(new Intent(DownloadRequestManager.context, TaskGuardianService.class));
			}
		}
	}
	
	private DownloadRequestManager() {
	}
	
	public static void cancel(String url){
		if(!TextUtils.isEmpty(url)){
			tasks.remove(url);
			DownloadInfo info = DownloadInfoCache.getInstance().loadInfo(url);
			if(info != null){
				File file = new File(info.filePath);
				if(file.exists()){
					file.delete();
				}
			}
		}
	}

	public interface DownloadingCacheClearedListener {
		void onDownloadingCacheCleared(long bytes);
	}

	/** 在非主线程执行耗时的操作，listener的onDownloadingCacheCleared在主线程被调用 */
	public static void clearDownloadingCache(final DownloadingCacheClearedListener listener){
		DefaultCache.getInstance().clearAll();
		ExecutorUtil.getIOExecutor().execute(new Runnable() {
			@Override
			public void run() {
				File dir = FileUtil.getFileDir(context, "WChat/downloads");
				// Each top-level entry's length is added before it is deleted, so the reported
				// byte count includes entries whose deletion failed; those are also counted in
				// errCnt.
				if(dir.exists() && dir.isDirectory()) {
					File[] dirFiles = dir.listFiles();
					if (dirFiles != null && dirFiles.length > 0) {
						long bytes = 0;
						int errCnt = 0;
						for (File file : dirFiles) {
							bytes += file.length();
							if (!file.delete()) {
								errCnt++;
							}
						}
						if (listener != null) {
							final long bytesToReport = bytes;
							ExecutorUtil.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listener.onDownloadingCacheCleared(bytesToReport);
								}
							});
						}
						GLog.d("DownloadManager", "clearDownloadingCache: " + errCnt + " files failed");
					} else {
						// An empty or missing directory still reports 0 to the listener on the UI
						// thread.
						if (listener != null) {
							ExecutorUtil.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listener.onDownloadingCacheCleared(0);
								}
							});
						}
					}
				} else {
					if (listener != null) {
						ExecutorUtil.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.onDownloadingCacheCleared(0);
							}
						});
					}
				}
			}
		});
	}

	public static Context getContext() {
		return context;
	}

	public static DownloadState getDownloadState(String url,String certificate){
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		TaskDescriptor descriptor = tasks.get(url);
		// With an active task, only a registered certificate yields loading, and an unknown
		// certificate gets null. Without a task, the stored record's state is returned, for
		// example finished for a completed URL.
		if (descriptor!= null) {
			if (descriptor.listeners.containsKey(certificate)) {
				return DownloadState.loading;
			}
		}else{
			DownloadInfo downloadInfo = DownloadInfoCache.getInstance().loadInfo(url);
			if (downloadInfo!=null) {
				return downloadInfo.state;
			}
		}
		return null;
	}
	
	public static String getFilePathByFileName(String filename) {
		if (TextUtils.isEmpty(filename)) {
			return null;
		} else {
			File file = new File(FileRequest.downloadDir, filename);
			if (file.exists()) {
				return file.getAbsolutePath();
			}
		}
		return null;
	}
	
	@Deprecated
	public static String getFilePathByUrl(String url) {
		return getFilePathByFileName(StringUtil.MD5(url));
	}

	public static void init(DownloaderConfig config) {
		if (!initialized) {
			if (null == config) {
				throw new RuntimeException("please init downloader");
			} else {
				context = config.context.getApplicationContext();
				FileRequest.downloadDir = config.downloadDir.getAbsolutePath();
				if (!TextUtils.isEmpty(config.executorClassName)) {
					try {
						// The named class needs a public no-argument constructor. If loading it
						// fails, the default executor is initialized instead; a custom executor
						// that loads leaves DefaultExecutor uninitialized.
						executor = (IExecutor) Class.forName(config.executorClassName).newInstance();
					} catch (Exception e) {
						e.printStackTrace();
						DefaultExecutor.getInstance().init(config.corePoolSize, config.maximumPoolSize, config.keepAliveTime, config.unit);
					}
				} else {
					DefaultExecutor.getInstance().init(config.corePoolSize, config.maximumPoolSize, config.keepAliveTime, config.unit);
				}

				if (!TextUtils.isEmpty(config.retryPolicyClassName)) {
					try {
						retryPolicy = (IRetryPolicy) Class.forName(config.retryPolicyClassName).newInstance();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (!TextUtils.isEmpty(config.cacheClassName)) {
					try {
						cache = (ICache) Class.forName(config.cacheClassName).newInstance();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Caps the pooled buffers at the thread count, but only when that is below the
				// pool's default of 4; the buffer size of 0 is ignored, so the buffer length stays
				// as it was.
				ByteArrayPool.getInstance().setMaxPoolSize(config.maximumPoolSize,0);
				initialized = true;
			}
		}
	}

	@MainThread
	public static void pause(String url, String certificate) {
		if (TextUtils.isEmpty(url))
			return;
		TaskDescriptor descriptor = tasks.get(url);
		if (null != descriptor) {
			// An empty certificate stops the task for every listener. Otherwise, with listeners A
			// and B, pausing A keeps the download going and pausing B then stops it.
			if (TextUtils.isEmpty(certificate)) {
				descriptor.setStop(true);
			} else {
				descriptor.listeners.remove(certificate);
				if (descriptor.listeners.isEmpty()) {
					descriptor.setStop(true);
				}
			}
		}
	}

	public static DownloadInfo queryDownloadInfoByUrl(String url) {
		DownloadInfo info = DownloadDBHelper.getInstance().query(url, context);
		if (null != info) {
			File file = new File(info.filePath, info.fileName);
			// currentLength is taken from the file at filePath/fileName rather than from the
			// stored value, and is 0 when that file is missing, so a resume starts from what is on
			// disk.
			info.currentLength = file.exists() ? file.length() : 0;
		}
		return info;
	}

	public static void retry(Request request) {
		GLog.i(tag, "retry: " + request);
		retryPolicy.retry(request);
	}

	@MainThread
	public static String start(Request request, ResponseListener responseListener) {
		String certificate = null;
		if (request == null || TextUtils.isEmpty(request.url))
			return certificate;
		
		if(request.enabled){
			// A cache hit reports the result at once and returns a null certificate, because no
			// listener is registered.
			Object obj = cache.fetch(request.url);
			if(null != obj){
				GLog.i(tag, "cache: " + obj);
				if (responseListener != null) {
					responseListener.onSuccess(obj);
				}
				return certificate;
			}
		}
		
		certificate = request.getCertificate();
		TaskDescriptor descriptor = tasks.get(request.url);
		if (descriptor == null) {
			GLog.i(tag, "start " + request.url);
			// The descriptor is created here before getTask runs. getTask may return null when the
			// file is already complete, and then nothing is executed.
			registerListener(certificate, request, responseListener);
			Task task = request.getTask();
			if (task != null) {
				executor.execute(task);
				if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
					context.startService(new Intent(context, TaskGuardianService.class));
				}
			}
		} else {
			registerListener(certificate, request, responseListener);
		}
		return certificate;
	}
	
	@MainThread
	public static void unRegisterListener(String url, String certificate) {
		if (TextUtils.isEmpty(url))
			return;
		TaskDescriptor descriptor = tasks.get(url);
		if (descriptor != null) {
			if (descriptor.listeners.containsKey(certificate)) {
				// The certificate stays in listeners with a null listener, so getDownloadState
				// still reports loading for it and pause still counts it.
				descriptor.listeners.put(certificate, null);
			}
		}
	}

	/**
	 * 该接口只会注册对应的listener，而不会开启下载操作
	 */
	private static void registerListener(String certificate, Request request, ResponseListener listener) {
		if ((request == null) || TextUtils.isEmpty(request.url)) {
			return;
		}

		TaskDescriptor descriptor = DownloadRequestManager.tasks.get(request.url);
		if (null == descriptor) {
			descriptor = new TaskDescriptor();
			descriptor.request = request;
			DownloadRequestManager.tasks.put(request.url, descriptor);
		}
		// Clearing the stop flag lets a new caller revive a descriptor that pause had stopped; an
		// empty certificate then registers no listener and gets no callbacks.
		descriptor.setStop(false);
		if (TextUtils.isEmpty(certificate)) {
			return;
		}
		descriptor.listeners.put(certificate, listener);
	}
}

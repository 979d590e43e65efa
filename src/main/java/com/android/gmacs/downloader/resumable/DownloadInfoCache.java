/*
 * Keeps up to 50 recently used download records in memory, keyed by URL. Each record written
 * through cacheInfo is also mirrored into the database, and then into SharedPreferences, on a
 * background thread. Values are soft references, so the garbage collector may drop a record;
 * loadInfo then rebuilds it from the database, or failing that from preferences, and puts it back.
 */
package com.android.gmacs.downloader.resumable;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.gmacs.utils.UIKitEnvi;
import com.common.gmacs.utils.GLog;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DownloadInfoCache extends LinkedHashMap<String, SoftReference<DownloadInfo>> {

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private String tag = DownloadInfoCache.class.getSimpleName();
    private ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
    private ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    private ThreadPoolExecutor executor;
    {
		// A core size of 0 with one maximum thread runs the queued database writes one at a time,
		// and the idle thread exits after 10 seconds.
		executor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
	}
	private DownloadInfoCache(){
		// The true flag orders entries by access, so the eviction below removes the least recently
		// read record.
		super(16,0.75f,true);
	}
	
    @Override
    public void clear() {
		writeLock.lock();
		super.clear();
		writeLock.unlock();
    }
    
    public void delete(String key) {
    	writeLock.lock();
		super.remove(key);
		writeLock.unlock();
    }
	
	@Override
	public boolean removeEldestEntry(Map.Entry<String, SoftReference<DownloadInfo>> eldest) {
		// Once a put makes the map hold 51 entries, the eldest is evicted, leaving 50.
		return super.size() > 50;
	}
	
	public static DownloadInfoCache getInstance() {
		return DownloadInfoCacheHolder.instance;
	}

	private static class DownloadInfoCacheHolder{
		public static DownloadInfoCache instance = new DownloadInfoCache();
	}
	
	DownloadInfo loadInfo(String key) {
		try {
			// The write lock is taken even for a read because get in access order moves the entry,
			// which changes the map.
			writeLock.lock();
			DownloadInfo info = null;
			SoftReference<DownloadInfo> value = this.get(key);
			if( null != value ) {
				info = value.get();
				if( null == info ) {
					// The database route recomputes currentLength from the file on disk, so the
					// reloaded record matches what is actually stored.
					info = DownloadRequestManager.queryDownloadInfoByUrl(key);
					if( null != info) {
						super.put(key, new SoftReference<DownloadInfo>(info));
					} else {
						info = readFromPreferences(key);
						if (null != info) {
							super.put(key, new SoftReference<DownloadInfo>(info));
						}
					}
				}
			}
			return info;
		} finally {
			writeLock.unlock();
		}
	}
	
	void cacheInfo(final String key,final DownloadInfo info) {
		writeLock.lock();
		if(!TextUtils.isEmpty(key) && null != info) {
			super.put(key, new SoftReference<DownloadInfo>(info));
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// The preferences copy is written in the callback whatever code the insert
					// reports.
					DownloadDBHelper.getInstance().insert(info, DownloadRequestManager.getContext(), new DownloadDBHelper.DBCallback() {
						@Override
						public void callback(int code, String result) {
							saveToPreferences(info);
						}
					});
				}
			});
		}
		writeLock.unlock();
	}

	private DownloadInfo readFromPreferences(String key){
		GLog.i(tag, "readFromSharepreferences");
		SharedPreferences sharedPreferences = UIKitEnvi.appContext.getSharedPreferences("downloadinfo_db", Context.MODE_PRIVATE);
		String json = sharedPreferences.getString(key, "");
		DownloadInfo info = null;
		if (!TextUtils.isEmpty(json)) {
			info = DownloadInfo.createdByJson(json);
		}
		return info;
	}

	private void saveToPreferences(DownloadInfo info){
		GLog.i(tag, "saveToSharepreferences");
		SharedPreferences sharedPreferences = UIKitEnvi.appContext.getSharedPreferences("downloadinfo_db", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Records are stored under their url field, which is the key readFromPreferences looks up.
		editor.putString(info.url, info.toJson());
		editor.apply();
	}

}

/*
 * Answers cache lookups for the download manager by checking the recorded download info for a URL:
 * a path comes back only when that download is marked finished and its file still exists,
 * otherwise null, so the caller downloads again.
 */
package com.android.gmacs.downloader.resumable;

import android.text.TextUtils;

import java.io.File;

public class DefaultCache implements  ICache<String,String>{

	private DefaultCache(){}
	public static DefaultCache getInstance() {
		return DefaultCacheHolder.instance;
	}
	@Override
	public String fetch(String url) {
		if (!TextUtils.isEmpty(url)) {
			DownloadInfo info = DownloadInfoCache.getInstance().loadInfo(url);
			if (null != info) {
				if (DownloadState.finished == info.state && new File(info.filePath).exists()) {
					return info.filePath;
				}
			}
		}
		return null;
	}

	@Override
	public void store(String url, String filePath) {
	}

	@Override
	public void delete(String url) {
	}

	@Override
	public void clearAll() {
	}

	private static class DefaultCacheHolder{
		public static DefaultCache instance = new DefaultCache();
	}
}

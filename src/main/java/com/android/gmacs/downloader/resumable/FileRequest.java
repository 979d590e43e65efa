/*
 * Describes the download of one URL into a file under the shared downloadDir and creates the
 * FileTask that performs it. Before the task runs, getTask checks whether the recorded download is
 * already complete.
 */
package com.android.gmacs.downloader.resumable;

import android.os.Environment;

import com.common.gmacs.utils.StringUtil;

import java.io.File;

public class FileRequest extends Request {

	public String fileName;
	/**
	 * Static and shared by all requests; DownloadRequestManager.init replaces it with the
	 * configured directory.
	 */
	public static String downloadDir = Environment.getExternalStorageDirectory() + "/downloads"; //default download dir

	public FileRequest(String url, String certificate, String fileName) {
		super(url);
		this.certificate = certificate;
		if (fileName != null && fileName.length() > 0) {
			this.fileName = fileName;
		} else {
			// Without a name, the MD5 of the URL is used, so the same URL maps to the same file
			// name.
			this.fileName = StringUtil.MD5(url);
		}
		task = new FileTask(this);
	}

	public String getFileName() {
		return this.fileName;
	}
	
	public String getFilePath() {
		return downloadDir + "/" + this.fileName;
	}

	/** If the file is already downloaded, the cached result is dispatched and null is returned. */
	@Override
	public Task getTask() {
		DownloadInfo info = DownloadInfoCache.getInstance().loadInfo(url);
		// Completion is checked against downloadDir/fileName, not against the path stored in the
		// record.
		if (null != info && DownloadState.finished == info.state && new File(downloadDir, fileName).exists()) {
			task.dispatchResponse(DownloadInfoCache.getInstance().loadInfo(url), false);
			return null;
		}
		return task;
	}

	@Override
	public String toString() {
		return "FileRequest{" +
				"url='" + url + '\'' +
				", fileName='" + fileName + '\'' +
				", filePath='" + getFilePath() + '\'' +
				", mSerialNumber=" + serialNumber +
				'}';
	}
}

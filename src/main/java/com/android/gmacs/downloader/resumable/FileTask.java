/*
 * Downloads one URL into a file under FileRequest.downloadDir, resuming a partial file with an
 * HTTP Range request when the expected total is known. run loads or creates the cached
 * DownloadInfo, then calls downloadOnce, which chooses a fresh or resumed transfer, checks the
 * response and hands the body to writeStream. Progress, success and failure go through
 * dispatchResponse, which caches the info and notifies the task's listeners on the UI thread.
 * pauseIfStopped is polled before each attempt, after the response arrives and after each written
 * chunk, so a stop flag on the task's descriptor halts work and saves the paused state.
 */
package com.android.gmacs.downloader.resumable;

import android.content.Context;
import android.os.PowerManager;

import com.android.gmacs.utils.ExecutorUtil;
import com.common.gmacs.utils.CloseUtil;
import com.common.gmacs.utils.GLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class FileTask extends Task {

    private FileRequest request;
    /**
     * Target file, assigned in run before downloadOnce or writeStream read it.
     */
    private File file;
    /**
     * Shared progress record that every step mutates; dispatchResponse copies its fields before
     * posting.
     */
    private DownloadInfo downloadInfo;

    public FileTask(FileRequest fileRequest) {
        this.request = fileRequest;
        resumable = true;
    }

    @Override
    public void dispatchResponse(final DownloadInfo d, final boolean success) {
        // Listener calls and the shared task table are touched only on the UI thread, so every
        // state change is posted there with the values copied now, while d keeps changing.
        if (success) {
            // Only calls with success true save the info, so per-chunk progress updates are not
            // cached.
            DownloadInfoCache.getInstance().cacheInfo(d.url, d);
        }
        final DownloadState state = d.state;
        final String url = d.url;
        final long totalLength = d.totalLength;
        final long currentLength = d.currentLength;
        final String filePath = d.filePath;
        final int responseCode = d.responseCode;
        ExecutorUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TaskDescriptor task = null;
                // While loading, the entry stays in the table for later updates; any other state
                // ends the task, so the entry is removed and releaseIfIdle is called.
                if (state == DownloadState.loading) {
                    task = DownloadRequestManager.tasks.get(url);
                } else {
                    task = DownloadRequestManager.tasks.remove(url);
                    DownloadRequestManager.releaseIfIdle();
                }

                if (task != null) {
                    Iterator<Map.Entry<String, ResponseListener>> listeners = task.listeners.entrySet().iterator();
                    while (listeners.hasNext()) {
                        final ResponseListener listener = listeners.next().getValue();
                        if (null != listener) {
                            switch (state) {
                                case loading:
                                    listener.onDownloading(totalLength, currentLength);
                                    break;
                                case finished:
                                    listener.onSuccess(filePath);
                                    break;
                                case failed:
                                    listener.onError(responseCode);
                                    // retry is called once for each non-null listener, not once
                                    // per failure.
                                    DownloadRequestManager.retry(request);
                                    break;
                                case paused:
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * 获取文件大小
     */
    public long getTotalLength(String url) {
        // Returns 0 when the status is not 200 or the request throws; getContentLength gives -1
        // when the server sends no length.
        HttpURLConnection connection = null;
        long totalLength = 0;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setRequestProperty("Accept-Charset", request.charset);
            // Identity encoding keeps the reported length equal to the raw bytes that reach the
            // disk.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (request.httpRequestHeader != null) {
                applyHeaders(connection, request.httpRequestHeader);
            }
            if (connection.getResponseCode() == 200) {
                totalLength = connection.getContentLength();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
        GLog.i(tag, "getTotalLength totalLength: " + totalLength );
        return totalLength;
    }

    @Override
    public void run() {
        File storeFile;
        File storeDir = new File(FileRequest.downloadDir);
        if (!storeDir.exists()) {
            storeDir.mkdirs();
        }
        file = storeFile = new File(storeDir, this.request.fileName);
        // The cache is keyed by URL, so a later run for the same URL picks up its earlier totals
        // and state.
        this.downloadInfo = DownloadInfoCache.getInstance().loadInfo(this.request.url);
        if (this.downloadInfo == null) {
            this.downloadInfo = new DownloadInfo();
            this.downloadInfo.url = this.request.url;
            this.downloadInfo.fileName = this.request.fileName;
            this.downloadInfo.filePath = this.request.getFilePath();
            // With no cached info but a file already on disk, the server total is fetched and the
            // file size taken as progress so downloadOnce can resume; a fetched total of 0 makes
            // it start over instead.
            if (storeFile.exists()) {
                this.downloadInfo.totalLength = this.getTotalLength(this.request.url);
                this.downloadInfo.currentLength = storeFile.length();
            }
            DownloadInfoCache.getInstance().cacheInfo(this.request.url, this.downloadInfo);
        }
        this.downloadInfo.state = DownloadState.loading;

        // Each pass makes one attempt; a thrown exception loops again while the incremented
        // retryCount stays below 3, and any other outcome, including a normal return from
        // downloadOnce, ends run at the return below.
        while (!this.pauseIfStopped()) {
            try {
                this.downloadOnce();
            } catch (Exception e) {
                e.printStackTrace();
                if (++super.retryCount < 3) {
                    continue;
                }

                this.downloadInfo.state = DownloadState.failed;
                // -1024 marks a local failure rather than an HTTP status; StringTask reports the
                // same code.
                this.downloadInfo.responseCode = -1024;
                this.downloadInfo.description = e.getMessage();
                this.dispatchResponse(this.downloadInfo, true);
            }
            return;
        }

    }

    /**
     * When this URL's descriptor is flagged stopped, records a paused state, saves it to the cache
     * and drops the table entry, so later dispatches find no listeners; returns true in that case.
     */
    private boolean pauseIfStopped() {
        TaskDescriptor d = DownloadRequestManager.tasks.get(this.request.url);
        if (d != null && d.isStop()) {
            this.downloadInfo.state = DownloadState.paused;
            DownloadInfoCache.getInstance().cacheInfo(this.request.url, this.downloadInfo);
            DownloadRequestManager.tasks.remove(this.request.url);
            return true;
        } else {
            return false;
        }
    }

    private void downloadOnce() throws Exception {
        boolean isResume;
        HttpURLConnection connection;
        // Example: totalLength 1000 with a 400-byte file resumes from byte 400; a 1000-byte file
        // is reported finished with no request; a missing file or a total of 0 or less starts
        // over.
        if (file.exists() && downloadInfo.totalLength > 0) {
            long fileLength = this.file.length();
            if (fileLength < this.downloadInfo.totalLength) {
                isResume = true;
            } else if (fileLength >= this.downloadInfo.totalLength) {
                downloadInfo.state = DownloadState.finished;
                downloadInfo.currentLength = fileLength;
                dispatchResponse(downloadInfo, true);
                return;
            } else {
                isResume = false;
            }
        } else {
            isResume = false;
        }

        if (!isResume) {
            // A fresh start removes stale bytes, because writeStream opens the file for appending.
            file.delete();
        }

        connection = null;
        InputStream inputStream = null;
        try {
            connection = openConnection(this.request);
            if (connection == null) {
                return;
            }

            if (isResume) {
                GLog.i(tag, "isResume");
                // Must be set before getResponseCode, which sends the request.
                connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
            }

            final int responseCode = connection.getResponseCode();
            GLog.i(tag, "downloadNewFile responseCode: " + responseCode);

            // A stop flagged while waiting for the response ends here, before any body is read.
            if (this.pauseIfStopped()) {
                return;
            }

            downloadInfo.responseCode = responseCode;
            downloadInfo.description = connection.getResponseMessage();

            // A 200 carries the whole body, so any partial file is discarded and the total is
            // replaced by this response's length.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                file.delete();
                long totalLength = connection.getContentLength();
                downloadInfo.currentLength = 0L;
                downloadInfo.totalLength = totalLength;
                downloadInfo.fileName = request.fileName;
                downloadInfo.filePath = request.getFilePath();
                downloadInfo.url = request.url;
                this.downloadInfo.state = DownloadState.loading;
                this.dispatchResponse(this.downloadInfo, true);
                inputStream = connection.getInputStream();
                this.writeStream(inputStream);
            } else if ((isResume && responseCode == HttpURLConnection.HTTP_PARTIAL)) {
                downloadInfo.state = DownloadState.loading;
                downloadInfo.currentLength = file.length();
                dispatchResponse(downloadInfo, true);
                long totalLength = (connection.getContentLength() + downloadInfo.currentLength);
                if (downloadInfo.totalLength == totalLength) {
                    inputStream = connection.getInputStream();
                    writeStream(inputStream);
                } else {
                    file.delete();
                    throw new RuntimeException("恢复下载失败，两次请求的文件大小不相等。"
                            + " pre total length: " + downloadInfo.totalLength + " current total length:" + totalLength);
                }
            } else {
                // Any other status, or a 206 to a non-resumed request, is reported as failed
                // without throwing, so run does not retry.
                downloadInfo.state = DownloadState.failed;
                dispatchResponse(downloadInfo, true);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (inputStream != null) {
                CloseUtil.closeQuietly(inputStream);
            }
        }
    }

    /**
     * Copies the body to the file through PoolingByteArrayOutputStream, turning its callbacks into
     * progress, pause, failure and completion updates.
     */
    private void writeStream(InputStream inputStream) throws Exception {
        PowerManager pm = null;
        PowerManager.WakeLock lock = null;
        FileOutputStream out = null;
        try {
            // A partial wake lock keeps the CPU running during the transfer; without a
            // PowerManager the copy runs without one.
            if ((pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE)) != null) {
                lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, tag);
                // create a wake lock. 10 min
                lock.acquire(10 * 60 * 1000L /*10 minutes*/);
            }
            // Append mode keeps resumed bytes; on the 200 path the file was just deleted, so
            // writing starts at zero.
            out = new FileOutputStream(file, true);
            // Progress starts from the bytes already on disk so chunk lengths add onto it.
            downloadInfo.currentLength = file.length();
            final PoolingByteArrayOutputStream writer = new PoolingByteArrayOutputStream(inputStream, out);
            writer.write(new PoolingByteArrayOutputStream.Callback() {
                @Override
                public void onError() {
                    downloadInfo.state = DownloadState.failed;
                    dispatchResponse(downloadInfo, true);
                }

                @Override
                public void onWriting(long length) {
                    // Terminating skips onFinish after a stop; progress dispatches pass false so
                    // they are not cached.
                    if (FileTask.this.pauseIfStopped()) {
                        writer.terminate();
                    } else {
                        downloadInfo.currentLength += length;
                        dispatchResponse(downloadInfo, false);
                    }
                }

                @Override
                public void onFinish() {
                    downloadInfo.currentLength = file.length();
                    // A total below zero means the server sent no length, so the bytes received
                    // become the total.
                    if (downloadInfo.totalLength < 0) {
                        downloadInfo.totalLength = downloadInfo.currentLength;
                    }
                    if (downloadInfo.currentLength == downloadInfo.totalLength) {
                        downloadInfo.state = DownloadState.finished;
                        dispatchResponse(downloadInfo, true);
                    } else {
                        // Deleting the mismatched file makes the next attempt start fresh.
                        file.delete();
                        throw new RuntimeException("下载失败，最终的文件大小不等于期望值。"
                                + " file Length: " + downloadInfo.currentLength + " total length: " + downloadInfo.totalLength);
                    }
                }

            });
        } finally {
            CloseUtil.closeQuietly(out);
            // The lock may already have expired after its timeout, hence the isHeld check.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }

    }

}

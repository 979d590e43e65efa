package com.dortefen.wos;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.dortefen.wos.api.WUploader;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stand-in for the WOS upload SDK (com.dortefen.wos, not served by any registry). It uploads for
 * real, in slices of 64 KB, over this protocol (the one stubs.tools.UploadServer speaks):
 * POST {apiHost}/{appId}/{bucket}/{fileId}?slice=i&slices=n with the header
 * "Authorization: {token}" and slice i of the file as the body; each slice answers 200 with
 * {"code":0,...}, the last one with {"code":0,"data":{"url":...}}, the file's address; 401 means an
 * expired token, anything else a failure. Each task runs on its own thread and reports progress
 * after each slice; progress, success and failure are posted to the main thread; cancelling stops
 * the task before its next slice (or aborts the slice being sent).
 */
public class WUploadManager {
    public static final int ERROR_CANCELED = -1;
    public static final int ERROR_SERVER = -3;
    public static final int ERROR_TOKEN_EXPIRED = -4;
    public static final int ERROR_NETWORK = -6;

    private static final String TAG = "WUploadManager";
    private static final int SLICE = 64 * 1024;
    private static volatile String globalApiHost;
    private static final WUploadManager INSTANCE = new WUploadManager();

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler main = new Handler(Looper.getMainLooper());
    private OkHttpClient client;
    private boolean debug;

    public static WUploadManager get() {
        return INSTANCE;
    }

    public static void setGlobalApiHost(String host) {
        globalApiHost = host;
    }

    static String getGlobalApiHost() {
        return globalApiHost;
    }

    public synchronized void init(Application application, boolean debug) {
        this.debug = debug;
        client();
    }

    private synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * Starts uploading and returns the task id, or "" when the file info is not valid.
     */
    public String uploadAsync(WFilePathInfo info, OnUploadListener listener, OnUploadProgressListener progressListener) {
        if (info == null || !info.checkValid()) {
            return "";
        }
        final Task task = new Task(UUID.randomUUID().toString(), info, listener, progressListener);
        tasks.put(task.taskId, task);
        executor.execute(task);
        return task.taskId;
    }

    /**
     * Cancels a running task; false for an unknown or already ended one.
     */
    public boolean cancelUploader(String taskId) {
        Task task = taskId == null ? null : tasks.get(taskId);
        return task != null && task.cancel();
    }

    public WUploader getUploader(String taskId) {
        return taskId == null ? null : tasks.get(taskId);
    }

    public void cancelAll() {
        for (Task task : tasks.values()) {
            task.cancel();
        }
    }

    public boolean isTokenExpireError(WError error) {
        return error != null && error.getErrorCode() == ERROR_TOKEN_EXPIRED;
    }

    public boolean isCancelStatusError(WError error) {
        return error != null && error.getErrorCode() == ERROR_CANCELED;
    }

    private void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    private final class Task implements WUploader, Runnable {
        final String taskId;
        final WFilePathInfo info;
        final OnUploadListener listener;
        final OnUploadProgressListener progressListener;
        volatile boolean finished;
        volatile boolean cancelled;
        volatile Call call;

        Task(String taskId, WFilePathInfo info, OnUploadListener listener, OnUploadProgressListener progressListener) {
            this.taskId = taskId;
            this.info = info;
            this.listener = listener;
            this.progressListener = progressListener;
        }

        @Override
        public String getTaskId() {
            return taskId;
        }

        @Override
        public boolean isFinish() {
            return finished;
        }

        @Override
        public synchronized boolean cancel() {
            if (finished || cancelled) {
                return false;
            }
            cancelled = true;
            if (call != null) {
                call.cancel();
            }
            return true;
        }

        @Override
        public void run() {
            File file = new File(info.getFilePath());
            long total = file.length();
            int slices = (int) Math.max(1, (total + SLICE - 1) / SLICE);
            String host = info.getApiHost();
            String url = (host.endsWith("/") ? host.substring(0, host.length() - 1) : host)
                    + "/" + info.getAppId() + "/" + info.getBucket() + "/" + info.getFileId();
            log("upload " + taskId + " -> " + url + " in " + slices + " slices");
            byte[] buffer = new byte[SLICE];
            long sent = 0;
            try (InputStream in = new FileInputStream(file)) {
                for (int slice = 0; slice < slices; slice++) {
                    int length = readFully(in, buffer);
                    Request request = new Request.Builder()
                            .url(url + "?slice=" + slice + "&slices=" + slices)
                            .header("Authorization", info.getWosToken())
                            .post(RequestBody.create(MediaType.parse("application/octet-stream"), Arrays.copyOf(buffer, length)))
                            .build();
                    synchronized (this) {
                        if (cancelled) {
                            fail(new WError(ERROR_CANCELED, "任务被取消"));
                            return;
                        }
                        call = client().newCall(request);
                    }
                    try (Response response = call.execute()) {
                        String text = response.body() == null ? "" : response.body().string();
                        if (response.code() == 401) {
                            fail(new WError(ERROR_TOKEN_EXPIRED, "token过期"));
                            return;
                        }
                        JSONObject json = response.isSuccessful() ? new JSONObject(text) : null;
                        if (json == null || json.optInt("code", -1) != 0) {
                            fail(new WError(ERROR_SERVER, "上传失败: " + response.code() + " " + text));
                            return;
                        }
                        sent += length;
                        progress(sent, total);
                        if (slice == slices - 1) {
                            JSONObject data = json.optJSONObject("data");
                            String accessUrl = data == null ? null : data.optString("url", null);
                            if (TextUtils.isEmpty(accessUrl)) {
                                fail(new WError(ERROR_SERVER, "上传失败: 没有文件地址"));
                            } else {
                                succeed(new WosUrl(accessUrl));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                fail(cancelled ? new WError(ERROR_CANCELED, "任务被取消")
                        : new WError(ERROR_NETWORK, "网络错误: " + e.getMessage()));
            }
        }

        private int readFully(InputStream in, byte[] buffer) throws IOException {
            int length = 0;
            int n;
            while (length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0) {
                length += n;
            }
            return length;
        }

        private void progress(final long cur, final long total) {
            if (progressListener == null) {
                return;
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    progressListener.onUploadProgress(taskId, cur, total);
                }
            });
        }

        private void succeed(final WosUrl url) {
            finished = true;
            log("uploaded " + taskId + ": " + url.getAccessUrl());
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onUploadSuccess(taskId, url);
                    }
                }
            });
        }

        private void fail(final WError error) {
            finished = true;
            log("failed " + taskId + ": " + error.getErrorMsg());
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onUploadFailed(taskId, error);
                    }
                }
            });
        }
    }

    public interface OnUploadListener {
        void onUploadSuccess(String uploadTaskId, WosUrl url);

        void onUploadFailed(String uploadTaskId, WError error);
    }

    public interface OnUploadProgressListener {
        void onUploadProgress(String uploadTaskId, long curSize, long totalSize);
    }

    /**
     * Where an uploaded file can be fetched.
     */
    public static class WosUrl {
        private final String accessUrl;

        public WosUrl(String accessUrl) {
            this.accessUrl = accessUrl;
        }

        public String getAccessUrl() {
            return accessUrl;
        }
    }
}

package com.android.gmacs.downloader.resumable;

import com.common.gmacs.utils.CloseUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;

/**
 * Fetches a URL and delivers the whole body as a string to every listener registered under that
 * URL, then removes the entry from DownloadRequestManager.tasks. Failures are retried by run;
 * after the last one each listener gets onError(-1024). Listeners are called on whichever thread
 * runs the task.
 */
public class StringTask extends Task{

    private StringRequest request;
    private InputStream stream;
    private HttpURLConnection connection;

    public StringTask(StringRequest request){
        if (null == request) {
            throw new RuntimeException("request is null");
        }
        this.request = request;
    }

    private void execute(){
        try {
            // A null connection returns without notifying any listener.
            connection = openConnection(request);
            if (connection == null) {
                return;
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 becomes an exception so run retries it.
                throw new RuntimeException();
            }
            stream = connection.getInputStream();
            readResponse(stream);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (null != connection) {
                connection.disconnect();
                connection = null;
            }
            CloseUtil.close(stream);
        }
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            e.printStackTrace();
            // Retries recursively while retryCount is below 3, so up to three more executions
            // follow the first failure.
            if (super.retryCount < 3) {
                super.retryCount++;
                run();
            } else {
                TaskDescriptor task = DownloadRequestManager.tasks.get(request.url);
                if (task != null) {
                    Iterator<Map.Entry<String, ResponseListener>> listeners = task.listeners.entrySet().iterator();
                    while (listeners.hasNext()) {
                        final ResponseListener callback = listeners.next().getValue();
                        if (null != callback) {
                            callback.onError(-1024);
                        }
                    }
                }
                // The entry is removed even when no descriptor was found.
                DownloadRequestManager.tasks.remove(request.url);
            }
        }

    }

    /**
     * 读取响应数据
     */
    private void readResponse(InputStream inputStream) throws Exception {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            byte[] buff = new byte[1024 * 32];
            int len;
            while ((len = inputStream.read(buff)) > 0) {
                // 检查任务是否被取消
                if (!DownloadRequestManager.tasks.containsKey(request.url)) {
                    // Chunks read after the entry leaves the table are dropped, but reading
                    // continues to the end of the stream.
                    continue;
                }
                out.write(buff, 0, len);
                out.flush();
            }
            // toString decodes with the platform default charset, not the request charset.
            String response = out.toString();
            TaskDescriptor task = DownloadRequestManager.tasks.get(request.url);
            if (task != null) {
                Iterator<Map.Entry<String, ResponseListener>> listeners = task.listeners.entrySet().iterator();
                while (listeners.hasNext()) {
                    final ResponseListener listener = listeners.next().getValue();
                    if (null != listener)
                        listener.onSuccess(response);
                }
            }
            DownloadRequestManager.tasks.remove(request.url);
        } finally {
            CloseUtil.close(out);
        }
    }
}

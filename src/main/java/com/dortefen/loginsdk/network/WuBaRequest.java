/*
 * Describes one passport HTTP call and runs it. The add and set methods fill the header, body,
 * query and file fields held by BaseRequest. exec hands the request to HttpRequestManager inside
 * an executor task, turns the HttpResponse into a parsed result or an exception, and posts that
 * outcome to the main thread. The running and cancelled flags are shared by the caller's thread,
 * the task and the main-thread posts, so they are volatile; cancelled is checked after the network
 * call and again just before each callback.
 */
package com.dortefen.loginsdk.network;

import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.thread.MainThreadExecutor;
import com.dortefen.loginsdk.thread.NamedRunnable;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * A passport request: built with the add and set methods, sent by exec (or execute) on a worker
 * thread; the parsed result or the failure reaches the callback on the main thread. A request is
 * POST unless it is a GetRequest. A cancelled request delivers only onCancel.
 */
public class WuBaRequest<T> extends BaseRequest {
    private static final String TAG = "WuBaRequest";

    private ResponseParser<T> parser;
    private RequestCallback<T> callback;
    /**
     * Set true by exec and cleared either on the main thread when an outcome is posted or at once
     * by cancel.
     */
    private volatile boolean running;
    /**
     * Once true it stays true and suppresses onSuccess and onError, even for an outcome that was
     * already posted.
     */
    private volatile boolean cancelled;

    public WuBaRequest(String url) {
        super(url);
    }

    public WuBaRequest<T> addHeaders(Map<String, String> headers) {
        if (headers != null) {
            headerParams.putAll(headers);
        }
        return this;
    }

    public WuBaRequest<T> addBodyParams(Map<String, String> body) {
        if (body != null) {
            params.putAll(body);
        }
        return this;
    }

    public WuBaRequest<T> addUrlParams(Map<String, String> query) {
        if (query != null) {
            urlParams.putAll(query);
        }
        return this;
    }

    public WuBaRequest<T> addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public WuBaRequest<T> setFile(String key, File file) {
        this.fileKey = key;
        this.file = file;
        return this;
    }

    public WuBaRequest<T> setNative(boolean isNative) {
        this.isNative = isNative;
        return this;
    }

    /**
     * Retypes this same object by an unchecked cast, so the callback set afterwards must match R;
     * for example, new WuBaRequest<Object>(url).setParser(p), with p a ResponseParser<Bean>,
     * yields a WuBaRequest<Bean>.
     */
    @SuppressWarnings("unchecked")
    public <R> WuBaRequest<R> setParser(ResponseParser<R> parser) {
        WuBaRequest<R> self = (WuBaRequest<R>) this;
        self.parser = parser;
        return self;
    }

    public WuBaRequest<T> setCallback(RequestCallback<T> callback) {
        this.callback = callback;
        return this;
    }

    public WuBaRequest<T> build() {
        return this;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * A second call returns at once, so onCancel is posted at most once; the callback is copied to
     * a local so the posted task uses the one set at cancel time.
     */
    public void cancel() {
        if (cancelled) {
            return;
        }
        cancelled = true;
        running = false;
        final RequestCallback<T> cb = callback;
        if (cb != null) {
            MainThreadExecutor.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cb.onCancel();
                }
            });
        }
    }

    public WuBaRequest<T> execute() {
        return exec();
    }

    public WuBaRequest<T> exec() {
        running = true;
        MainThreadExecutor.execute(new NamedRunnable(TAG) {
            @Override
            public void run() {
                HttpResponse response = HttpRequestManager.executeRequest(WuBaRequest.this);
                // The network call is not interrupted; a cancel made during it only drops the
                // outcome here.
                if (cancelled) {
                    return;
                }
                // A null response is reported as an invalid url, code -888 carries the manager's
                // own errorMsg, and any other status outside 200..299, e.g. 404, becomes
                // IOException("http 404").
                if (response == null) {
                    deliverError(new IllegalArgumentException("url 不合法：" + url));
                } else if (response.code == -888) {
                    deliverError(new IOException(response.errorMsg));
                } else if (response.code < 200 || response.code >= 300) {
                    deliverError(new IOException("http " + response.code));
                } else {
                    try {
                        // Without a parser a 2xx response succeeds with a null result; a parser
                        // exception is logged and then delivered through onError.
                        T result = parser != null ? parser.parse(response.body) : null;
                        deliverSuccess(result);
                    } catch (Exception e) {
                        LOGGER.d(TAG, "parse response failed: " + url, e);
                        deliverError(e);
                    }
                }
            }
        });
        return this;
    }

    private void deliverSuccess(final T result) {
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                running = false;
                if (!cancelled && callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    private void deliverError(final Exception e) {
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                running = false;
                if (!cancelled && callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Builds a POST request.
     */
    public static class PostRequestBuilder<T> extends WuBaRequest<T> {
        public PostRequestBuilder(String url) {
            super(url);
        }
    }

    /**
     * A GET request: params go into the query only.
     */
    public static class GetRequest<T> extends WuBaRequest<T> {
        public GetRequest(String url) {
            super(url);
        }
    }
}

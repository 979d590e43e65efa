/*
 * Each added request becomes one task on a fixed pool of four daemon threads. The task fetches the
 * bytes, lets the request parse them, and then delivers the result or an error unless the request
 * was cancelled. Up to four requests run at once, in no fixed order. Delivery happens on the pool
 * thread.
 */
package com.android.gmacs.downloader.oneshot;

import com.common.gmacs.utils.CloseUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs requests on a small pool of worker threads. An "http" url goes through the network; any
 * other url is read as a local file path. Results and errors are delivered on the worker thread.
 */
public class RequestQueue {

    private static final int THREAD_POOL_SIZE = 4;

    private final Network network;
    private final ExecutorService executor;

    public RequestQueue(Network network) {
        this.network = network;
        final AtomicInteger count = new AtomicInteger();
        this.executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                // Threads are numbered from 1 in creation order. Daemon threads do not keep the
                // JVM alive at exit.
                Thread thread = new Thread(runnable, "gmacs-request-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Returns at once; the request is checked, sent and delivered later on a pool thread.
     */
    public <T> Request<T> add(final Request<T> request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dispatch(request);
            }
        });
        return request;
    }

    private <T> void dispatch(Request<T> request) {
        // A request cancelled while it waited in the executor is dropped without any callback.
        if (request.isCanceled()) {
            return;
        }
        try {
            String url = request.getUrl();
            NetworkResponse networkResponse;
            // Only the prefix is tested, so "https" also goes to the network. A null url falls
            // through to readLocal, which fails with "empty url".
            if (url != null && url.startsWith("http")) {
                networkResponse = network.performRequest(request);
            } else {
                // A local file is wrapped as a status 200 answer with no headers.
                networkResponse = new NetworkResponse(readLocal(url));
            }
            Response<T> response = request.parseNetworkResponse(networkResponse);
            // Cancelling during the network call or the parse still suppresses delivery, even
            // though that work is already done.
            if (request.isCanceled()) {
                return;
            }
            // A subclass may return null from parseNetworkResponse; this is reported as an error
            // rather than delivered.
            if (response == null) {
                request.deliverError(new VolleyError("no result"));
            } else if (response.isSuccess()) {
                request.deliverResponse(response.result);
            } else {
                request.deliverError(response.error);
            }
        } catch (VolleyError error) {
            if (!request.isCanceled()) {
                request.deliverError(error);
            }
        } catch (RuntimeException e) {
            // Runtime failures are wrapped as a VolleyError so that the error listener hears of
            // them. They may come from the network, the parser or a deliverResponse listener.
            if (!request.isCanceled()) {
                request.deliverError(new VolleyError(e));
            }
        }
    }

    private static byte[] readLocal(String path) throws VolleyError {
        if (path == null || path.isEmpty()) {
            throw new VolleyError("empty url");
        }
        InputStream in = null;
        try {
            in = new FileInputStream(new File(path));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // Any read failure, including a missing file, surfaces as NoConnectionError.
            throw new NoConnectionError(e);
        } finally {
            CloseUtil.closeQuietly(in);
        }
    }
}

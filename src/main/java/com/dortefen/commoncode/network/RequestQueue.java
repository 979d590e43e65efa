/*
 * Holds added requests in a priority queue that a fixed set of worker threads drains. add
 * registers a request in currentRequests, gives it a sequence number, posts onPreRequest and
 * queues it. Each worker takes requests in priority-then-sequence order, resolves them through the
 * dispatcher and posts the result or error to the delivery executor, where Request.finish removes
 * the request from currentRequests again. Nothing is processed until start has been called, and
 * the first worker to run initializes the cache once.
 */
package com.dortefen.commoncode.network;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs added requests on worker threads through a RequestDispather (cache first when the request
 * should be cached, else the network) and hands the results to the requests' listeners on the
 * delivery executor, the main thread by default.
 */
public class RequestQueue {
    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

    /**
     * Numbers start at 1 and break ties between equal-priority requests in Request.compareTo, so
     * those run in the order they were added.
     */
    private final AtomicInteger sequenceGenerator = new AtomicInteger();
    /**
     * Guarded by its own monitor because add, cancelAll and finish run on the caller's, worker and
     * delivery threads.
     */
    private final Set<Request<?>> currentRequests = new HashSet<Request<?>>();
    private final PriorityBlockingQueue<Request<?>> queue = new PriorityBlockingQueue<Request<?>>();
    private final Cache cache;
    private final RequestDispather dispatcher;
    private final Executor delivery;
    private final Thread[] workers;
    /**
     * Read and written only inside the synchronized ensureCacheInitialized, so exactly one worker
     * calls cache.initialize and the others wait for it.
     */
    private boolean cacheInitialized = false;

    public RequestQueue(Cache cache, Network network, int threadPoolSize, Executor delivery) {
        this.cache = cache;
        this.dispatcher = new RequestDispather(cache, network);
        this.delivery = delivery;
        this.workers = new Thread[threadPoolSize];
    }

    public RequestQueue(Cache cache, Network network) {
        this(cache, network, DEFAULT_NETWORK_THREAD_POOL_SIZE, new Executor() {
            // Bound to the main looper, so the default delivery runs listener callbacks on the
            // main thread, one after another in posting order.
            private final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        });
    }

    public void start() {
        // Interrupting the previous workers first keeps a second start from leaving old loops
        // taking from the same queue.
        stop();
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    loop();
                }
            }, "request-queue-" + i);
            workers[i].start();
        }
    }

    public void stop() {
        for (int i = 0; i < workers.length; i++) {
            if (workers[i] != null) {
                workers[i].interrupt();
                workers[i] = null;
            }
        }
    }

    public Cache getCache() {
        return cache;
    }

    public <T> Request<T> add(final Request<T> request) {
        request.setRequestQueue(this);
        synchronized (currentRequests) {
            currentRequests.add(request);
        }
        // Must precede queue.add: the priority queue compares requests through compareTo, which
        // unboxes the sequence and would fail on null.
        request.setSequence(sequenceGenerator.incrementAndGet());
        request.addMarker("add-to-queue");
        // With the default serial executor this post runs before the result's post, so
        // onPreRequest comes first; it is skipped if the request is cancelled by then.
        delivery.execute(new Runnable() {
            @Override
            public void run() {
                if (request.getListener() != null && !request.isCanceled()) {
                    request.getListener().onPreRequest();
                }
            }
        });
        queue.add(request);
        return request;
    }

    /**
     * Cancels every request in the queue whose tag equals the given one.
     */
    public void cancelAll(final Object tag) {
        // The tag is matched with tag.equals, so a null tag cannot be used; requests with no tag
        // never match.
        if (tag == null) {
            throw new IllegalArgumentException("Cannot cancelAll with a null tag");
        }
        synchronized (currentRequests) {
            for (Request<?> request : currentRequests) {
                if (tag.equals(request.getTag())) {
                    request.cancel();
                }
            }
        }
    }

    /**
     * Called by Request.finish, on a worker thread for discarded requests and on the delivery
     * thread otherwise.
     */
    void finish(Request<?> request) {
        synchronized (currentRequests) {
            currentRequests.remove(request);
        }
    }

    private void loop() {
        ensureCacheInitialized();
        // An interrupt ends the loop whether it arrives while waiting in take or while a request
        // is being processed.
        while (!Thread.currentThread().isInterrupted()) {
            Request<?> request;
            try {
                request = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            process(request);
        }
    }

    private synchronized void ensureCacheInitialized() {
        if (!cacheInitialized) {
            cache.initialize();
            cacheInitialized = true;
        }
    }

    private <T> void process(final Request<T> request) {
        // A request cancelled before its turn is finished without touching the cache or the
        // network, and no callback runs.
        if (request.isCanceled()) {
            request.finish("discard-canceled");
            return;
        }
        try {
            final T result = request.shouldCache()
                    ? dispatcher.getByCache(request) : dispatcher.getByNet(request);
            delivery.execute(new Runnable() {
                @Override
                public void run() {
                    // finish runs before the cancel check, so a request cancelled mid-flight still
                    // leaves currentRequests.
                    request.finish("delivered");
                    if (request.isCanceled()) {
                        return;
                    }
                    // isUsedCache is true only if the last marker was "cache-hit" with no later
                    // "network-http-begin".
                    if (request.isUsedCache() && request.getListener() != null) {
                        request.getListener().onUsedCache();
                    }
                    request.deliverResponse(result);
                }
            });
        } catch (final VolleyError error) {
            delivery.execute(new Runnable() {
                @Override
                public void run() {
                    request.finish("error");
                    if (!request.isCanceled()) {
                        request.deliverError(error);
                    }
                }
            });
        } catch (RuntimeException e) {
            // Wrapping the RuntimeException keeps the worker thread alive and still reaches the
            // listener through onErrorResponse.
            VolleyLog.e(e, "Unhandled exception %s", e.toString());
            final VolleyError error = new VolleyError(e);
            delivery.execute(new Runnable() {
                @Override
                public void run() {
                    request.finish("error");
                    if (!request.isCanceled()) {
                        request.deliverError(error);
                    }
                }
            });
        }
    }
}

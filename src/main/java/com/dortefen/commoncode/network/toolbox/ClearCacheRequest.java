package com.dortefen.commoncode.network.toolbox;

import android.os.Handler;
import android.os.Looper;

import com.dortefen.commoncode.network.Cache;
import com.dortefen.commoncode.network.NetworkResponse;
import com.dortefen.commoncode.network.Request;
import com.dortefen.commoncode.network.Response;

/**
 * A request that clears out the cache. This is useful when an application wishes to flush the
 * cache using the same worker thread as other requests.
 */
public class ClearCacheRequest extends Request<Object> {
       
    private final Cache cache;
    private final Runnable callback;

    public ClearCacheRequest(Cache cache, Runnable callback) {
        // Method 0 with no URL and no listener.
        super(0, null, null);
        this.cache = cache;
        this.callback = callback;
    }

    /**
     * Clearing is done here, when the request is checked for cancellation, rather than as a
     * network step. Returning true makes this request always read as canceled. The callback is
     * posted at the front of the main queue.
     */
    @Override
    public boolean isCanceled() {
        cache.clear();
        if (callback != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postAtFrontOfQueue(callback);
        }
        return true;
    }

    @Override
    public Priority getPriority() {
        return Priority.IMMEDIATE;
    }

    @Override
    protected void deliverResponse(Object response) {
    }

    @Override
    public Response<Object> parseNetworkResponse(NetworkResponse response) {
        return null;
    }
}

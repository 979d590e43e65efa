package com.dortefen.commoncode.network.rx.engine.volley;

import android.annotation.TargetApi;
import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;

import com.dortefen.commoncode.network.Cache;
import com.dortefen.commoncode.network.Network;
import com.dortefen.commoncode.network.NetworkHook;
import com.dortefen.commoncode.network.NetworkResponse;
import com.dortefen.commoncode.network.NoConnectionError;
import com.dortefen.commoncode.network.Request;
import com.dortefen.commoncode.network.Response;
import com.dortefen.commoncode.network.VolleyError;
import com.dortefen.commoncode.network.VolleyLog;
import com.dortefen.commoncode.network.toolbox.TimePointsUtils;
import com.dortefen.commoncode.network.toolbox.XmlRequest;

/**
 * Runs a request on the calling thread and returns the parsed result. It returns null when the
 * request is cancelled, or when a 304 follows an earlier delivery.
 */
public class RxRequestDispather {
    private Cache cache;
    private Network network;

    public RxRequestDispather(Cache cache, Network network) {
        this.cache = cache;
        this.network = network;
    }

    /**
     * Only a fresh entry is served without a network call. A missing, hard-expired or soft-expired
     * entry all go to getByNet.
     */
    public <T> T getByCache(Request<T> request) throws VolleyError {
        request.addMarker("cache-queue-take");

        // If the request has been canceled, don't bother dispatching it.
        if (request.isCanceled()) {
            request.finish("cache-discard-canceled");
            return null;
        }

        // Attempt to retrieve this item from cache.
        Cache.Entry entry = cache.get(request.getCacheKey());
        if (entry == null) {
            request.addMarker("cache-miss");
            return getByNet(request);
        }

        // If it is completely expired, just send it to the network.
        if (entry.isExpired()) {
            request.addMarker("cache-hit-expired");
            request.setCacheEntry(entry);
            return getByNet(request);
        }

        // We have a cache hit; parse its data for delivery back to the request.
        request.addMarker("cache-hit");
        Response<T> response = request.parseNetworkResponse(
                new NetworkResponse(entry.data, entry.responseHeaders));
        request.addMarker("cache-hit-parsed");

        if (!entry.refreshNeeded()) {
            // Completely unexpired cache hit. Just deliver the response.
            return response.result;
        } else {
            // Soft-expired cache hit. We can deliver the cached response,
            // but we need to also send the request to the network for
            // refreshing.
            request.addMarker("cache-hit-refresh-needed");
            request.setCacheEntry(entry);

            // Mark the response as intermediate.
            response.intermediate = true;

            // The caller receives the network result here, not the parsed cached one.
            return getByNet(request);
        }
    }

    public <T> T getByNet(Request<T> request) throws VolleyError {
        // Fails fast with NoConnectionError before any marker or timing point is recorded.
        if (!NetworkHook.getInstance().isConnected()) {
            throw new NoConnectionError();
        }

        // elapsedRealtime is monotonic and measures the duration. currentTimeMillis is the
        // wall-clock start that keys the timing points.
        long requestStart = SystemClock.elapsedRealtime();
        long systemStart = System.currentTimeMillis();
        long requestTime;
        try {
            String url = request.getUrl();
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }
            request.addMarker("network-http-begin");
            TimePointsUtils.beginTimePoints(url, systemStart);
            // Cancellation is checked before sending and again after parsing. A cancelled request
            // returns null rather than throwing.
            if (request.isCanceled()) {
                request.finish("network-discard-cancelled");
                return null;
            }
            applyTrafficStatsTag(request);

            // Perform the network request.
            NetworkResponse networkResponse = network.performRequest(request);
            request.addMarker("network-http-complete");
            TimePointsUtils.endTimePoints(url, systemStart, "connect");

            // If the server returned 304 AND we delivered a response already,
            // we're done -- don't deliver a second identical response.
            if (networkResponse.notModified && request.hasHadResponseDelivered()) {
                request.finish("not-modified");
                return null;
            }
            TimePointsUtils.endTimePoints(url, systemStart, "read");
            // Parse the response.
            Response<T> response = request.parseNetworkResponse(networkResponse);
            request.addMarker("network-parse-complete");
            TimePointsUtils.endTimePoints(url, systemStart, request instanceof XmlRequest ? "parser xml" : "parser json");
            // Write to cache if applicable.
            if (request.shouldCache() && response.cacheEntry != null) {
                // The cache is written before the second cancel check, so a request cancelled
                // during parsing still stores its entry.
                cache.put(request.getCacheKey(), response.cacheEntry);
                request.addMarker("network-cache-written");
            }

            // If we have been canceled, don't deliver the response.
            if (request.isCanceled()) {
                request.finish("network-discard-cancelled");
                return null;
            }

            // Mark the request as delivered and return the result.
            request.markDelivered();
            request.finish("done");
            if (response.isSuccess())
                return response.result;
            // A failed parse is rethrown here and caught just below, so it also gets network time
            // and parseNetworkError.
            throw response.error;
        } catch (VolleyError volleyError) {
            requestTime = SystemClock.elapsedRealtime() - requestStart;
            volleyError.setNetworkTimeMs(requestTime);
            volleyError = request.parseNetworkError(volleyError);
            throw volleyError;
        } catch (Exception e) {
            // Non-Volley exceptions are wrapped and timed, but parseNetworkError is not applied to
            // them.
            VolleyLog.e(e, "Unhandled exception %s", e.toString());
            VolleyError volleyError = new VolleyError(e);
            requestTime = SystemClock.elapsedRealtime() - requestStart;
            volleyError.setNetworkTimeMs(requestTime);
            throw volleyError;
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void applyTrafficStatsTag(Request<?> request) {
        // Tag the request (if API >= 14)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The tag is set on the calling thread, so it applies to the socket traffic of this
            // synchronous request.
            TrafficStats.setThreadStatsTag(request.getTrafficStatsTag());
        }
    }
}

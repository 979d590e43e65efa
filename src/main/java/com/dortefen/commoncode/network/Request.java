package com.dortefen.commoncode.network;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * Base of all requests: method, url (and the url a redirect moved it to), the body, the retry
 * policy, caching, cancellation and the listener that gets the result.
 *
 * @param <T> the parsed type of the response
 */
public abstract class Request<T> implements Comparable<Request<T>> {
    private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";
    /** Redirects followed by default before a 301/302 is given up as an error. */
    private static final int DEFAULT_REDIRECT_TIMES = 3;

    /** Method codes, as RequestAdapter lists them. */
    public interface Method {
        int DEPRECATED_GET_OR_POST = -1;
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
        int HEAD = 4;
        int OPTIONS = 5;
        int TRACE = 6;
        int PATCH = 7;
    }

    public enum Priority {
        LOW, NORMAL, HIGH, IMMEDIATE
    }

    private final int method;
    private final String url;
    private String redirectUrl;
    private int redirectsTimes = DEFAULT_REDIRECT_TIMES;
    private final int defaultTrafficStatsTag;
    private final Listener<T> listener;
    private Integer sequence;
    private RequestQueue requestQueue;
    private boolean shouldCache = true;
    private volatile boolean canceled = false;
    private volatile boolean finished = false;
    private boolean responseDelivered = false;
    private boolean usedCache = false;
    private RetryPolicy retryPolicy;
    private Cache.Entry cacheEntry = null;
    private Object tag;

    public Request(int method, String url, Listener<T> listener) {
        this.method = method;
        this.url = url;
        this.listener = listener;
        setRetryPolicy(new DefaultRetryPolicy());
        this.defaultTrafficStatsTag = findDefaultTrafficStatsTag(url);
    }

    public int getMethod() {
        return method;
    }

    public Listener<T> getListener() {
        return listener;
    }

    public Request<?> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    public int getTrafficStatsTag() {
        return defaultTrafficStatsTag;
    }

    private static int findDefaultTrafficStatsTag(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                String host = uri.getHost();
                if (host != null) {
                    return host.hashCode();
                }
            }
        }
        return 0;
    }

    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public final int getTimeoutMs() {
        return retryPolicy.getCurrentTimeout();
    }

    /**
     * Notes a step of the request's life. "cache-hit" marks that the result comes from the cache
     * until the request goes to the network.
     */
    public void addMarker(String tag) {
        if ("cache-hit".equals(tag)) {
            usedCache = true;
        } else if ("network-http-begin".equals(tag)) {
            usedCache = false;
        }
        if (VolleyLog.DEBUG) {
            VolleyLog.v("%s %s", tag, this);
        }
    }

    /** True when the result delivered comes from the cache. */
    public boolean isUsedCache() {
        return usedCache;
    }

    /**
     * The request is done: it leaves its queue.
     */
    public void finish(final String tag) {
        finished = true;
        if (requestQueue != null) {
            requestQueue.finish(this);
        }
        addMarker(tag);
    }

    public boolean isFinished() {
        return finished;
    }

    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
        return this;
    }

    public final Request<?> setSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    public final int getSequence() {
        if (sequence == null) {
            throw new IllegalStateException("getSequence called before setSequence");
        }
        return sequence;
    }

    /** The url in use: the redirect target once a redirect was followed. */
    public String getUrl() {
        return redirectUrl != null ? redirectUrl : url;
    }

    public String getOriginUrl() {
        return url;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public int getRedirectsTimes() {
        return redirectsTimes;
    }

    public void setRedirectsTimes(int redirectsTimes) {
        this.redirectsTimes = redirectsTimes;
    }

    /** The cache key is the original url. */
    public String getCacheKey() {
        return getOriginUrl();
    }

    public Request<?> setCacheEntry(Cache.Entry entry) {
        cacheEntry = entry;
        return this;
    }

    public Cache.Entry getCacheEntry() {
        return cacheEntry;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        return Collections.emptyMap();
    }

    /** Params of the body (POST, PUT, PATCH); null for none. */
    protected Map<String, String> getParams() throws AuthFailureError {
        return null;
    }

    protected String getParamsEncoding() {
        return DEFAULT_PARAMS_ENCODING;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    /**
     * The body: getParams form-encoded, or null when there are none.
     */
    public byte[] getBody() throws AuthFailureError {
        Map<String, String> params = getParams();
        if (params != null && params.size() > 0) {
            return encodeParameters(params, getParamsEncoding());
        }
        return null;
    }

    /**
     * A body given as an entity (a file, a multipart form); it takes the place of getBody.
     */
    public HttpEntity getBodyEntity() throws AuthFailureError {
        return null;
    }

    private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (encodedParams.length() > 0) {
                    encodedParams.append('&');
                }
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    public final Request<?> setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
        return this;
    }

    public final boolean shouldCache() {
        return shouldCache;
    }

    public Priority getPriority() {
        return Priority.NORMAL;
    }

    public void markDelivered() {
        responseDelivered = true;
    }

    public boolean hasHadResponseDelivered() {
        return responseDelivered;
    }

    /**
     * Turns the network (or cached) response into the result, or an error.
     */
    public abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /**
     * Lets a request refine an error; the default returns it unchanged.
     */
    public VolleyError parseNetworkError(VolleyError volleyError) {
        return volleyError;
    }

    protected abstract void deliverResponse(T response);

    public void deliverError(VolleyError error) {
        if (listener != null) {
            listener.onErrorResponse(error);
        }
    }

    /** Higher priority first, then in the order added. */
    @Override
    public int compareTo(Request<T> other) {
        Priority left = this.getPriority();
        Priority right = other.getPriority();
        return left == right ? this.sequence - other.sequence : right.ordinal() - left.ordinal();
    }

    @Override
    public String toString() {
        String trafficStatsTag = "0x" + Integer.toHexString(getTrafficStatsTag());
        return (canceled ? "[X] " : "[ ] ") + getUrl() + " " + trafficStatsTag + " "
                + getPriority() + " " + sequence;
    }
}

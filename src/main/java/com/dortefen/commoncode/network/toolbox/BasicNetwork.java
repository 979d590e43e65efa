/*
 * Runs a request over an HttpStack and converts the HTTP result into a NetworkResponse or a
 * VolleyError. performRequest loops: each pass adds cache validators and common headers, sends the
 * request, parses response headers case-insensitively and merges cookies from a prior redirect. A
 * 304 answers from the cache entry and a 2xx returns the streamed body. Other statuses become an
 * IOException, and the shared catch block retries 401/403, follows 301/302 within the redirect
 * budget, or throws ServerError or NetworkError. Timeouts and refused connections go through the
 * RetryPolicy; a retry or redirect repeats the loop.
 */
package com.dortefen.commoncode.network.toolbox;

import android.os.SystemClock;

import com.dortefen.commoncode.network.AuthFailureError;
import com.dortefen.commoncode.network.Cache;
import com.dortefen.commoncode.network.Network;
import com.dortefen.commoncode.network.NetworkError;
import com.dortefen.commoncode.network.NetworkResponse;
import com.dortefen.commoncode.network.NoConnectionError;
import com.dortefen.commoncode.network.Request;
import com.dortefen.commoncode.network.RespInputStream;
import com.dortefen.commoncode.network.RetryPolicy;
import com.dortefen.commoncode.network.ServerError;
import com.dortefen.commoncode.network.TimeoutError;
import com.dortefen.commoncode.network.VolleyError;
import com.dortefen.commoncode.network.VolleyLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * 基于http网络request进行网络请求
 * 
 */
public class BasicNetwork implements Network {
    protected static final boolean DEBUG = VolleyLog.DEBUG;

    /**
     * Responses slower than this are logged even when DEBUG is off.
     */
    private static int SLOW_REQUEST_THRESHOLD_MS = 3 * 1000;

    /**
     * Byte limit of the pool built by the shorter constructors.
     */
    private static int DEFAULT_POOL_SIZE = 4096;

    protected final HttpStack httpStack;

    protected final ByteArrayPool byteArrayPool;

    /**
     * Optional source of extra headers per URL; null means none are added.
     */
    protected final ICommonHeader commonHeader;

    /**
     * @param httpStack HTTP stack to be used
     */
    public BasicNetwork(HttpStack httpStack) {
        this(httpStack, new ByteArrayPool(DEFAULT_POOL_SIZE), null);
    }

    public BasicNetwork(HttpStack httpStack, ICommonHeader commonHeader) {
        this(httpStack, new ByteArrayPool(DEFAULT_POOL_SIZE), commonHeader);
    }

    /**
     * @param httpStack HTTP stack to be used
     * @param pool a byte buffer pool
     */
    public BasicNetwork(HttpStack httpStack, ByteArrayPool pool, ICommonHeader commonHeader) {
        this.httpStack = httpStack;
        this.byteArrayPool = pool;
        this.commonHeader = commonHeader;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        long requestStart = SystemClock.elapsedRealtime();
        // Set-Cookie value of the last 301/302 response; it lives across loop passes so the next
        // response's cookies can include it.
        String oldCookie = null;
        while (true) {
            HttpResponse httpResponse = null;
            RespInputStream responseContents = null;
            Map<String, String> responseHeaders = Collections.emptyMap();
            try {
                // A fresh map each pass, so headers from an earlier attempt don't carry over;
                // common headers go in after cache headers and win on a name clash.
                Map<String, String> headers = new HashMap<String, String>();
                addCacheHeaders(headers, request.getCacheEntry());
                addCommonHeaders(request.getUrl(), headers, commonHeader);
                httpResponse = httpStack.performRequest(request, headers);
                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                VolleyLog.ii("statusCode" + statusCode); 

                responseHeaders = parseHeaders(httpResponse.getAllHeaders());
                
                // Placed before the status checks so the 304 path and the returned response both
                // see the merged cookies: a redirect setting "a=1" then a response setting "b=2"
                // yields "a=1>b=2".
                mergeCookies(responseHeaders, oldCookie);
                
                if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
                    Cache.Entry entry = request.getCacheEntry();
                    // Without a cache entry the 304 is returned with no body.
                    if (entry == null) {
                        long requestLifetime = SystemClock.elapsedRealtime()
                                - requestStart;
                        NetworkResponse netRsp = new NetworkResponse(
                                HttpStatus.SC_NOT_MODIFIED, null, responseHeaders, true,
                                requestLifetime);
                        return netRsp;
                    }
                    // Headers from the 304 are merged into the cached entry's own map, updating
                    // that entry in place, and the cached data is served as the body.
                    entry.responseHeaders.putAll(responseHeaders);
                    RespInputStream body = entry.data;
                    Map<String, String> cachedHeaders = entry.responseHeaders;
                    long requestLifetime = SystemClock.elapsedRealtime()
                            - requestStart;
                    NetworkResponse newRespout = new NetworkResponse(
                            HttpStatus.SC_NOT_MODIFIED, body, cachedHeaders, true,
                            requestLifetime);
                    return newRespout;
                }

                // Here a redirect only records the new URL and its cookies; its status is outside
                // 2xx, so the IOException below takes it to retryRedirect in the catch block.
                if ((statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY)) {
                    String newUrl = responseHeaders.get("Location");
                    request.setRedirectUrl(newUrl);
                    if (responseHeaders.containsKey("Set-Cookie")) {
                        oldCookie = responseHeaders.get("Set-Cookie");
                    }
                }

                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                	final InputStream content = entity.getContent();
                	// getContentLength is -1 when the length is unknown, and that value is passed
                	// on as the stream's length.
                	final int contentLength = (int)entity.getContentLength();
                    responseContents = new RespInputStream(content, contentLength);
                } else {
                    // A missing entity still gets a stream object, so every status that reaches
                    // this point has non-null contents in the catch block.
                    responseContents = new RespInputStream(null, 0);
                }
                long requestLifetime = SystemClock.elapsedRealtime()
                        - requestStart;
                logResponse(requestLifetime, request, responseContents, statusLine);

                // Statuses outside 200 to 299 are sent to the catch block through an IOException.
                if (statusCode < HttpStatus.SC_OK || statusCode > 299) {
                    throw new IOException();
                }
                requestLifetime = SystemClock.elapsedRealtime() - requestStart;
                return new NetworkResponse(statusCode, responseContents, responseHeaders,
                        false, requestLifetime);
            } catch (SocketTimeoutException e) {
                // These catches must come before the general Exception one, as they are
                // IOException subclasses; the retry policy throws once attempts run out, otherwise
                // the loop sends the request again.
                attemptRetry("socket", request, new TimeoutError());
            } catch (ConnectTimeoutException e) {
                attemptRetry("connection", request, new TimeoutError());
            } catch (ConnectException e) {
                attemptRetry("connection", request, new VolleyError(e));
            } catch (MalformedURLException e) {
                // A bad URL is never retried and escapes as an unchecked exception.
                throw new RuntimeException("Bad URL " + request.getUrl(), e);
            } catch (Exception e) {
                NetworkResponse networkResponse = null;
                // No response at all means the failure happened while sending, so there is no
                // status to report.
                if (httpResponse == null) {
                    throw new NoConnectionError(e);
                } else {
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
                        VolleyLog.e("Request at %s has been redirected to %s", request.getOriginUrl(),
                                request.getUrl());
                    } else {
                        VolleyLog.e("Unexpected response code %d for %s", statusCode, request.getUrl());
                    }
                    
                    // responseContents is null when the failure came after the response arrived
                    // but before its body was wrapped, e.g. in header parsing; then a NetworkError
                    // with no response is thrown.
                    if (responseContents != null) {                    	
                      final long requestLifetime = SystemClock.elapsedRealtime() - requestStart;
                      networkResponse = new NetworkResponse(statusCode, responseContents, responseHeaders, false,
                              requestLifetime);
                      if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN) {
                          // 401 and 403 go through the retry policy, and the body is consumed
                          // afterwards so its resources are released before the next pass.
                          attemptRetry("auth", request, new AuthFailureError(networkResponse));
                          consumeEntity(httpResponse);
                      } else if(statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY){
                          // Redirects are followed while the request's redirect counter lasts;
                          // past it the AuthFailureError is thrown.
                          retryRedirect("redirect", request,  new AuthFailureError(networkResponse));
                          consumeEntity(httpResponse);
                      } else {                    	  
                          throw new ServerError(networkResponse);
                      }
                    }else{
                    	throw new NetworkError(networkResponse);
                    }
                }
            } catch (Error e) {
                // Any Error, OutOfMemoryError included, is converted into a VolleyError.
                throw new VolleyError("Bad URL " + request.getUrl(), e);
            }
        }
    }

    private static void consumeEntity(HttpResponse httpResponse) {
        HttpEntity entity = httpResponse.getEntity();
        if (entity == null) {
            return;
        }
        // A failure to drain the body is only logged, so it never hides the outcome being handled.
        try {
            entity.consumeContent();
        } catch (IOException e) {
            VolleyLog.v("Error occured when calling consumingContent");
        }
    }

    private void logResponse(long requestLifetime, Request<?> request, RespInputStream responseContents, StatusLine statusLine) {
		// Logs every response when DEBUG is set, otherwise only those slower than
		// SLOW_REQUEST_THRESHOLD_MS.
		if (DEBUG || requestLifetime > SLOW_REQUEST_THRESHOLD_MS) {
            VolleyLog.d("HTTP response for request=<%s> [lifetime=%d], [size=%s], " +
                    "[rc=%d], [retryCount=%s]", request, requestLifetime,
                    responseContents != null ? responseContents.length : "null",
                    statusLine.getStatusCode(),
                    request.getRetryPolicy().getCurrentRetryCount());
        }
	}

	/**
     * 处理301、302重定向，剩余重定向次数用尽时抛出异常
     *
     * @param logPrefix 日志前缀
     * @param request   请求对象
     * @param exception 异常信息
     * @throws VolleyError
     */
    private static void retryRedirect(String logPrefix, Request<?> request,
                                    VolleyError exception) throws VolleyError {
        // Each followed redirect costs one from the request's counter: starting at 2, two
        // redirects are followed and the third throws.
        int oldTimes = request.getRedirectsTimes();
        if (oldTimes > 0) {
            request.addMarker(String.format("%s-retry [times=%s]", logPrefix, oldTimes));
            oldTimes--;
            request.setRedirectsTimes(oldTimes);
        } else {
            request.addMarker(String.format("%s-timeout-giveup [times=%s]", logPrefix, oldTimes));
            throw exception;
        }
    }

    /**
     * Attempts to prepare the request for a retry. If there are no more attempts remaining in the
     * request's retry policy, the policy's exception is rethrown.
     *
     * @param request The request to use.
     */
    private static void attemptRetry(String logPrefix, Request<?> request,
                                    VolleyError exception) throws VolleyError {
        RetryPolicy retryPolicy = request.getRetryPolicy();
        int oldTimeout = request.getTimeoutMs();
        try {
            // The policy throws when no attempt remains; the marker then records the timeout read
            // before the call.
            retryPolicy.retry(exception);
        } catch (VolleyError e) {
            request.addMarker(String.format("%s-timeout-giveup [timeout=%s]", logPrefix,
                    oldTimeout));
            throw e;
        }
        request.addMarker(String.format("%s-retry [timeout=%s]", logPrefix, oldTimeout));
    }

    private void addCacheHeaders(Map<String, String> headers, Cache.Entry entry) {
        // If there's no cache entry, we're done.
        if (entry == null) {
            return;
        }

        // These validators let the server answer 304; a lastModified of 0 or less counts as
        // unknown and is skipped.
        String etag = entry.etag;
        if (etag != null) {
            headers.put("If-None-Match", etag);
        }

        if (entry.lastModified > 0) {
            Date refTime = new Date(entry.lastModified);
            // formatDate writes the standard HTTP date format.
            headers.put("If-Modified-Since", DateUtils.formatDate(refTime));
        }

    }

    private void addCommonHeaders(final String url, final Map<String, String> headers,
            final ICommonHeader _commonHeader) {
        if (_commonHeader == null) {
            return;
        }
        final Map<String, String> commonHeader = _commonHeader.get(url);
        // A null or empty map for this URL adds nothing.
        if (commonHeader == null || commonHeader.isEmpty()) {
            return;
        }
        headers.putAll(commonHeader);
    }

    protected void logError(String what, String url, long start) {
        long now = SystemClock.elapsedRealtime();
        VolleyLog.v("HTTP ERROR(%s) %d ms to fetch %s", what, (now - start), url);
    }

    /**
     * Converts Headers[] to Map<String, String>.
     */
    protected static Map<String, String> parseHeaders(Header[] headers) {
        // Case-insensitive keys let callers find "Set-Cookie" or "Location" whatever casing the
        // server used; a name that repeats keeps only its last value.
        Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < headers.length; i++) {
            String key = headers[i].getName();
            String v = headers[i].getValue();
            result.put(key, v);
            VolleyLog.ii("response header|key=" + key);
        }
        return result;
    }

    private void mergeCookies(Map<String, String> responseHeaders, String oldCookie) {
        if (oldCookie != null) {
            String cookieStr = responseHeaders.get("Set-Cookie");
            if (cookieStr != null) {
                cookieStr = oldCookie + ">" + cookieStr;
            } else {
                cookieStr = oldCookie;
            }
            // Prepending keeps the redirect's cookies first; stored under the same key, they are
            // split on '>' again by BaseRequset.parseCookies.
            responseHeaders.put("Set-Cookie", cookieStr);
        }
    }
}

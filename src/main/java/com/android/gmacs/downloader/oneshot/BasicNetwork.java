/*
 * Runs one request over an HttpStack and turns the outcome into a NetworkResponse or a
 * VolleyError. performRequest adds conditional headers from the request's cache entry and sends
 * the request. On 304 it returns the cached data. Otherwise it buffers the body in memory using a
 * shared ByteArrayPool, or, when the request has a download path, writes the body to a new file
 * and returns that file's absolute path as bytes. Timeouts and 401/403 answers go through
 * attemptRetry, where the request's RetryPolicy either allows another pass of the loop or ends it
 * with the error.
 */
package com.android.gmacs.downloader.oneshot;

import com.android.gmacs.utils.FileUtil;
import com.common.gmacs.utils.CloseUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A network performing Volley requests over an {@link HttpStack}.
 */
public class BasicNetwork implements Network {
    protected static final boolean DEBUG = VolleyLog.DEBUG;

    /**
     * Byte limit of the pool made by the one-argument constructor.
     */
    private static int POOL_SIZE = 4096;
    protected final HttpStack httpStack;

    // Pool for raw byte arrays held in memory for network responses.
    protected final ByteArrayPool byteArrayPool;

    /**
     * @param httpStack HTTP stack to be used
     */
    public BasicNetwork(HttpStack httpStack) {
        this(httpStack, new ByteArrayPool(POOL_SIZE));
    }

    /**
     * @param httpStack HTTP stack to be used
     * @param pool a buffer pool that improves GC performance in copy operations
     */
    public BasicNetwork(HttpStack httpStack, ByteArrayPool pool) {
        this.httpStack = httpStack;
        this.byteArrayPool = pool;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        // Each pass is one attempt. The loop ends only by returning or throwing; attemptRetry
        // returning normally is what starts the next pass.
        while (true) {
            URLHttpResponse response = null;
            byte[] responseContents = null;
            // Reset on every attempt so the catch blocks see only this attempt's response;
            // responseContents stays null if reading the body throws.
            Map<String, String> responseHeaders = Collections.emptyMap();
            try {
                // Gather headers.
                Map<String, String> headers = new HashMap<String, String>();
                addCacheHeaders(headers, request.getCacheEntry());
                response = httpStack.performRequest(request, headers);
                int statusCode = response.getResponseCode();
                responseHeaders = response.getHeaders();
                // Handle cache validation.
                if (statusCode == 304) {
                    // With a cache entry, the new headers are merged into it and the cached bytes
                    // are returned, flagged as not modified. Without an entry the body is null.
                    Cache.Entry entry = request.getCacheEntry();
                    if (entry == null) {
                        return new NetworkResponse(304, null, responseHeaders, true);
                    }
                    // Combine cached and response headers so the response will be complete.
                    entry.responseHeaders.putAll(responseHeaders);
                    return new NetworkResponse(304, entry.data, entry.responseHeaders, true);
                }
                // Some responses such as 204s do not have content.  We must check.
                if (response.getContentStream() != null) {
                    // With a download path, the contents are the bytes of the saved file's
                    // absolute path, not the body itself.
                    if (request.getDownloadPath() == null) {
                        responseContents = readResponseBytes(response);
                    } else {
                        responseContents = streamToFile(response, request.getDownloadPath());
                    }
                } else {
                    // A missing stream gives an empty array rather than null, so a non-2xx answer
                    // without a body still reaches ServerError below instead of NetworkError.
                    responseContents = new byte[0];
                }
                // The body is read before the status check so that an error response carries its
                // body. A non-2xx code is raised as an IOException so it goes through the
                // IOException handling below.
                if (statusCode < 200 || statusCode > 299) {
                    throw new IOException();
                }
                return new NetworkResponse(statusCode, responseContents, responseHeaders, false);
            } catch (SocketTimeoutException e) {
                // SocketTimeoutException and MalformedURLException both extend IOException, so
                // they must be caught before it. A timeout is retried with a TimeoutError.
                attemptRetry("socket", request, new TimeoutError());
            } catch (MalformedURLException e) {
                // A bad URL cannot succeed on retry, so it escapes as an unchecked exception.
                throw new RuntimeException("Bad URL " + request.getUrl(), e);
            } catch (IOException e) {
                int statusCode = 0;
                NetworkResponse networkResponse;
                if (response == null) {
                    // With no response object, the connection itself failed.
                    throw new NoConnectionError(e);
                } else {
                    statusCode = response.getResponseCode();
                    VolleyLog.e("Unexpected response code %d for %s", statusCode, request.getUrl());
                }
                if (responseContents == null) {
                    // A response whose body could not be read becomes a NetworkError.
                    throw new NetworkError();
                }
                networkResponse = new NetworkResponse(statusCode, responseContents, responseHeaders, false);
                // 401 and 403 are retried like timeouts; any other code, for example 404 or 500,
                // ends with a ServerError that holds the body.
                if (statusCode == 401 || statusCode == 403) {
                    attemptRetry("auth", request, new AuthFailureError(networkResponse));
                } else {
                    throw new ServerError(networkResponse);
                }
            }
        }
    }

    /**
     * Adds a marker to the request with the timeout read before the policy's retry call. If the
     * policy throws, a give-up marker is added and that error is rethrown, which ends
     * performRequest; otherwise a retry marker is added.
     */
    private static void attemptRetry(String logPrefix, Request<?> request,
                                     VolleyError exception) throws VolleyError {
        RetryPolicy retryPolicy = request.getRetryPolicy();
        int oldTimeout = request.getTimeoutMs();
        try {
            retryPolicy.retry(exception);
        } catch (VolleyError e) {
            request.addMarker(
                    String.format("%s-timeout-giveup [timeout=%s]", logPrefix, oldTimeout));
            throw e;
        }
        request.addMarker(
                String.format("%s-retry [timeout=%s]", logPrefix, oldTimeout));
    }

    private void addCacheHeaders(Map<String, String> headers, Cache.Entry entry) {
        // If there's no cache entry, we're done.
        if (entry == null) {
            return;
        }

        if (entry.etag != null) {
            headers.put("If-None-Match", entry.etag);
        }

        // A lastModified of 0 or less is treated as unknown and sends no If-Modified-Since. The
        // date is formatted in GMT with the US locale so day and month names come out in English.
        if (entry.lastModified > 0) {
            Date refTime = new Date(entry.lastModified);
            // HTTP-date format (RFC 1123)
            SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            headers.put("If-Modified-Since", httpDateFormat.format(refTime));
        }
    }

    /**
     * Reads the response content into a byte[].
     */
    private byte[] readResponseBytes(URLHttpResponse response) throws IOException, ServerError {
        PoolingByteArrayOutputStream bytes =
                new PoolingByteArrayOutputStream(byteArrayPool, (int) response.getContentLength());
        byte[] buffer = null;
        try {
            InputStream in = response.getContentStream();
            if (in == null) {
                throw new ServerError();
            }
            // The read buffer is borrowed from the pool and handed back in finally, even on
            // failure. If the stream was null, buffer is still null and returnBuf ignores it.
            buffer = byteArrayPool.getBuf(1024);
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            // Closing is quiet so a close failure cannot replace the result or the original
            // exception.
            CloseUtil.closeQuietly(response.getContentStream());
            byteArrayPool.returnBuf(buffer);
            CloseUtil.closeQuietly(bytes);
        }
    }

    /**
     * 将响应内容写入文件
     *
     * @param response
     * @param downloadPath   下载目录
     * @return               文件绝对路径
     * @throws IOException
     */
    private byte[] streamToFile(URLHttpResponse response, File downloadPath) throws IOException {
        // mkdirs creates any missing directories, and each download gets a newly generated file
        // name. The copy uses a plain 4096-byte buffer, not the pool.
        downloadPath.mkdirs();
        File file = new File(downloadPath, FileUtil.generateFileName());
        InputStream in = response.getContentStream();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int len ;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0 , len);
            }
            out.flush();
        } finally {
            CloseUtil.closeQuietly(out);
            CloseUtil.closeQuietly(in);
        }
        // The path is encoded with the platform default charset and reaches callers in place of
        // the body.
        return file.getAbsolutePath().getBytes();
    }
}

/*
 * Base HTTP request carrying the URL, charset, method, headers, timeout, query parameters and a
 * certificate string, plus a serial number drawn from a counter shared by every Request. Equality
 * and hashing use only the URL, so two requests for one URL are equal whatever their other fields.
 */
package com.android.gmacs.downloader.resumable;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class Request {
    /**
     * http request method
     */
    protected static final String METHOD_POST = "POST";
    protected static final String METHOD_GET = "GET";
    /**
     * Static, so serial numbers rise across all Request instances starting at 1.
     */
    private static AtomicInteger serialCounter = new AtomicInteger(0);
    protected Task task;
    protected String charset = "UTF-8";
    protected int serialNumber = 0;
    protected String method = METHOD_GET;
    protected HttpRequestHeader httpRequestHeader = null;
    protected int timeout = 5000;
    protected boolean enabled = true;
    protected Map<String, String> params = new HashMap<String, String>();
    protected String url;
    protected String certificate;

    public Request() {
        serialNumber = nextSerialNumber();
    }

    /**
     * Encodes each key and value with charset and joins pairs with '&', e.g. {a: "1 2"} gives
     * "a=1+2"; returns null when there are no params or encoding throws.
     */
    protected String buildQueryString() {
        if (params.size() > 0) {
            try {
                StringBuilder queryString = new StringBuilder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value =  entry.getValue();
                    queryString.append(URLEncoder.encode(key, charset));
                    queryString.append('=');
                    queryString.append(URLEncoder.encode(value, charset));
                    queryString.append('&');
                }
                // Removes the trailing '&' left by the last pair.
                if (queryString.length() > 0) {
                    queryString.deleteCharAt(queryString.length() - 1);
                }
                return queryString.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Null or empty keys and values are silently ignored.
     */
    protected Map<String, String> addParam(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
        return params;
    }

    protected void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    protected int nextSerialNumber() {
        return serialCounter.incrementAndGet();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (o instanceof Request) {
            Request r = (Request) o;
            // Two requests with null URLs are equal; certificate, params and serial number are not
            // compared.
            return (url != null) ? url.equals(r.url) : r.url == null;
        }
        return false;
    }

    public String getCertificate() {
        return certificate;
    }

    public String getCharset() {
        return charset;
    }

    public HttpRequestHeader getHttpRequestHeader() {
        return httpRequestHeader;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public Task getTask() {
        return task;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int hashCode() {
        // Matches equals: same URL, same hash; a null URL hashes to 0.
        return url != null ? url.hashCode() : 0;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setHttpRequestHeader(HttpRequestHeader httpRequestHeader) {
        this.httpRequestHeader = httpRequestHeader;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Request(String url) {
        this();
        // A null or empty URL throws IllegalArgumentException; otherwise a random UUID without
        // hyphens becomes the certificate.
        if (null != url && url.length() > 0) {
            this.url = url;
            certificate = UUID.randomUUID().toString().replace("-", "");
        } else {
            throw new IllegalArgumentException("please give the appropriate parameters");
        }
    }

    public Request(String url, String certificate) {
        this();
        if (null != url && url.length() > 0) {
            this.url = url;
        } else {
            throw new IllegalArgumentException("please give the appropriate parameters");
        }
        // An empty or null certificate falls back to the same random UUID form as the
        // single-argument constructor.
        if (null != certificate && certificate.length() > 0) {
            this.certificate = certificate;
        } else {
            this.certificate = UUID.randomUUID().toString().replace("-", "");
        }
    }
}

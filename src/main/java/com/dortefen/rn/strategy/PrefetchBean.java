/*
 * A plain holder for one prefetch request as Manifest builds it: url, optional type and method,
 * and headers and params maps. Any field may be null. The setters store the given references as
 * they are.
 */
package com.dortefen.rn.strategy;

import java.util.Map;

/**
 * 每个接口的详细定义
 */
public class PrefetchBean {

    private String url;
    private String type;//RPC HTTP
    /**
     * Null when the manifest item had no headers. When set, it never holds empty values, because
     * parseStringMap drops them.
     */
    private Map<String, String> headers;
    private String method;//POST GET
    /**
     * Same rules as headers; an array value arrives as one comma-joined string.
     */
    private Map<String, String> params;

    public PrefetchBean() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return "PrefetchBean{" +
                "url='" + url + '\'' +
                ", type='" + type + '\'' +
                ", headers=" + headers +
                ", method='" + method + '\'' +
                ", params='" + params + '\'' +
                '}';
    }
}

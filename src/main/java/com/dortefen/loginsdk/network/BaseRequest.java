package com.dortefen.loginsdk.network;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The parts of a passport request that HttpRequestManager sends: url, query params, headers, body
 * params and an optional file. Native requests are the SDK's own; hybrid ones come from H5 pages.
 */
public abstract class BaseRequest {
    protected String url;
    protected final Map<String, String> urlParams = new HashMap<>();
    protected final Map<String, String> headerParams = new HashMap<>();
    protected final Map<String, String> params = new HashMap<>();
    protected File file;
    protected String fileKey = "file";
    protected boolean isNative = true;

    protected BaseRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getUrlParams() {
        return urlParams;
    }

    public Map<String, String> getHeaderParams() {
        return headerParams;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public File getFile() {
        return file;
    }

    public String getFileKey() {
        return fileKey;
    }

    public boolean isNative() {
        return isNative;
    }
}

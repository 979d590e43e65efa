/*
 * Describes one request for the base module: url, method, header, body and url params, and the
 * callback; NetBridge.request hands it to the injected network or answers the callback with an
 * error.
 */
package com.dortefen.loginsdk.base.net;

import java.util.HashMap;
import java.util.Map;

/**
 * A request of the base module, sent through NetBridge by the SDK's network.
 */
public class RequestBuilder {

    public interface Callback {
        void onSuccess(String response);

        void onError(Exception e);
    }

    private final String url;
    /**
     * Requests are POST unless setPost(false) is called.
     */
    private boolean post = true;
    /**
     * The maps start empty and are returned as they are, so callers fill them through the getters.
     */
    private final Map<String, String> headerParams = new HashMap<>();
    private final Map<String, String> bodyParams = new HashMap<>();
    private final Map<String, String> urlParams = new HashMap<>();
    /**
     * May stay null; NetBridge then has nothing to report a missing network to.
     */
    private Callback callback;

    public RequestBuilder(String url) {
        this.url = url;
    }

    public RequestBuilder setPost(boolean post) {
        this.post = post;
        return this;
    }

    public RequestBuilder setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public String url() {
        return url;
    }

    public boolean isPost() {
        return post;
    }

    public Map<String, String> getHeaderParams() {
        return headerParams;
    }

    public Map<String, String> getBodyParams() {
        return bodyParams;
    }

    public Map<String, String> getUrlParams() {
        return urlParams;
    }

    public Callback getCallback() {
        return callback;
    }
}

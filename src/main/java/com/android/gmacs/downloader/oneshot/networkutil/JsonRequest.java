/*
 * Carries either form parameters or a raw string body; each constructor sets one and leaves the
 * other null. Headers are added through setHeaders. The answer bytes are decoded as UTF-8 and
 * passed to the callback, and any error is turned into a short text for it. The base error
 * listener is null, so only the callback hears of errors.
 */
package com.android.gmacs.downloader.oneshot.networkutil;

import com.android.gmacs.downloader.oneshot.HttpHeaderParser;
import com.android.gmacs.downloader.oneshot.NetworkResponse;
import com.android.gmacs.downloader.oneshot.Request;
import com.android.gmacs.downloader.oneshot.Response;
import com.android.gmacs.downloader.oneshot.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A text request: GET (method 0) or POST (method 1) with form parameters or a raw body, the answer
 * handed to a RequestCallback as text (UTF-8).
 */
public class JsonRequest extends Request<String> {

    private final RequestCallback callback;
    private final Map<String, String> params;
    private final String body;
    /**
     * getHeaders returns this same map, and HurlStack copies it before adding extra headers. A
     * repeated key in setHeaders replaces the earlier value.
     */
    private final Map<String, String> headers = new HashMap<>();

    public JsonRequest(int method, String url, Map<String, String> params, RequestCallback callback) {
        super(method, url, null);
        this.params = params;
        this.body = null;
        this.callback = callback;
    }

    public JsonRequest(int method, String url, String body, RequestCallback callback) {
        super(method, url, null);
        this.params = null;
        this.body = body;
        this.callback = callback;
    }

    public void setHeaders(String key, String value) {
        headers.put(key, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public byte[] getBody() {
        // An empty or missing raw body falls back to the form encoding of params. With the body
        // constructor params is null, so getBody returns null and a POST sends no body.
        if (body == null || body.isEmpty()) {
            return super.getBody();
        }
        try {
            return body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset. Java always supports UTF-8, so this
            // branch is not expected to run.
            return body.getBytes();
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // An empty body is not an error; it yields an empty string.
        if (response.data == null) {
            return Response.error(new VolleyError(response));
        }
        try {
            return Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new VolleyError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        if (callback != null) {
            callback.onSuccessCallback(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if (callback != null) {
            // An error that carries a server answer is reported as "http " plus the status, for
            // example "http 404". Any other error becomes its toString: the class name and, if
            // there is one, the message.
            callback.onErrorCallback(error.networkResponse != null ? "http " + error.networkResponse.statusCode : String.valueOf(error));
        }
    }
}

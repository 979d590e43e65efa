/*
 * Fetches an audio resource through the request queue with a target file set as its download path,
 * and reports the response body as a String to an optional listener; a response without a body
 * becomes an error.
 */
package com.android.gmacs.downloader.oneshot.audio;

import com.android.gmacs.downloader.oneshot.HttpHeaderParser;
import com.android.gmacs.downloader.oneshot.NetworkResponse;
import com.android.gmacs.downloader.oneshot.Request;
import com.android.gmacs.downloader.oneshot.Response;
import com.android.gmacs.downloader.oneshot.VolleyError;

import java.io.File;

/**
 * 语音的请求类
 */

public class AudioRequest extends Request<String> {
    private Response.Listener<String> responseListener;

    public AudioRequest(String url, File mOutFile, Response.ErrorListener errorListener,
                        Response.Listener<String> listener) {
        super(0, url, errorListener);
        this.responseListener = listener;
        setDownloadPath(mOutFile);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        if (response.data == null) {
            // A null body cannot be decoded, so it goes down the error path instead of success.
            return Response.error(new VolleyError(response));
        } else {
            // The bytes are decoded with the platform default charset.
            return Response.success(new String(response.data), HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        // Without a listener the response is dropped silently.
        if (responseListener != null)
            responseListener.onResponse(response);
    }

    @Override
    protected Response<String> parseResponse(String response) {
        return null;
    }
}

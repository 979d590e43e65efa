/*
 * GET request (method 0) whose result is the raw response data cast to T, with cookies parsed and
 * cache headers attached.
 */
package com.dortefen.commoncode.network.toolbox;

import com.dortefen.commoncode.network.Listener;
import com.dortefen.commoncode.network.NetworkResponse;
import com.dortefen.commoncode.network.Response;

import java.util.Map;

/**
 * 子类从服务端获取传回来的字节数据
 *
 */
public class BytesRequest<T> extends BaseRequset<T> {

    public BytesRequest(String url, Map<String, String> params, Listener<T> listener) {
        super(0, url, params, listener);
    }

    public BytesRequest(String url, Map<String, String> params) {
        super(0, url, params, null);
    }

    public BytesRequest(String url) {
        this(url, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Response<T> parseNetworkResponse(NetworkResponse response) {
        // Skips BaseRequset's size check, unpacking and text decoding; the cast is unchecked, so T
        // must match the type of response.data.
        super.parseCookies(response.headers);
        return Response.success((T)response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected T parseBody(String content) throws Exception {
        return null;
    }
}

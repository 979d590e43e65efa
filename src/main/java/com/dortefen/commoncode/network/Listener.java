package com.dortefen.commoncode.network;

/**
 * Callbacks of a request run through the RequestQueue, all on the main thread: onPreRequest when
 * the queue starts the request, onUsedCache before onResponse when the result came from the
 * cache, then onResponse or onErrorResponse.
 */
public interface Listener<T> {
    void onPreRequest();

    void onResponse(T response);

    void onErrorResponse(VolleyError error);

    void onUsedCache();
}

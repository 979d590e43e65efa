/*
 * Holds either a parsed result with its cache entry or an error, built only through success and
 * error. isSuccess tells which by checking whether error is null.
 */
package com.android.gmacs.downloader.oneshot;

/**
 * The parsed result of a request, or its error.
 *
 * @param <T> the parsed result
 */
public class Response<T> {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    public final T result;
    public final Cache.Entry cacheEntry;
    public final VolleyError error;

    private Response(T result, Cache.Entry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = null;
    }

    private Response(VolleyError error) {
        this.result = null;
        this.cacheEntry = null;
        this.error = error;
    }

    public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
        return new Response<T>(result, cacheEntry);
    }

    public static <T> Response<T> error(VolleyError error) {
        return new Response<T>(error);
    }

    /**
     * Only the error field is checked. A success with a null result counts as success, and so does
     * error(null).
     */
    public boolean isSuccess() {
        return error == null;
    }
}

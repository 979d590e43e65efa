package com.android.gmacs.downloader.resumable;

/**
 * Progress and result of a download, called on the main thread.
 *
 * @param <T> the result (the downloaded file's path, or the text of a StringRequest)
 */
public interface ResponseListener<T> {
    void onDownloading(long totalLength, long currentLength);

    void onSuccess(T result);

    void onError(int errorCode);
}

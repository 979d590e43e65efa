package com.android.gmacs.downloader.resumable;

/**
 * Finished downloads by key; DownloadRequestManager answers from it without downloading again.
 */
public interface ICache<K, V> {
    V fetch(K key);

    void store(K key, V value);

    void delete(K key);

    void clearAll();
}

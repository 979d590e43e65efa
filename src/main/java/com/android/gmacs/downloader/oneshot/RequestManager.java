/*
 * A lazily built, process-wide holder of one RequestQueue over BasicNetwork and HurlStack. Two
 * ImageLoaders and postRequest all share that queue. The cached loader keeps decoded bitmaps in an
 * LruCache measured in bytes, while the other loader is given a null cache.
 */
package com.android.gmacs.downloader.oneshot;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.gmacs.downloader.oneshot.image.ImageLoader;

/**
 * The chat UI's one request queue and its two image loaders: one with a memory cache of decoded
 * bitmaps (1/8 of the heap), one without (large pictures that are shown once).
 */
public class RequestManager {

    /**
     * Marked volatile so that the double-checked locking in getInstance hands other threads a
     * fully built instance.
     */
    private static volatile RequestManager instance;

    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;
    private final ImageLoader noL1CacheImageLoader;

    private RequestManager() {
        requestQueue = new RequestQueue(new BasicNetwork(new HurlStack()));
        // The budget is in bytes, matching sizeOf. With a 256 MB max heap, the cache holds up to
        // 32 MB of bitmap pixels.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes each entry by its pixel bytes, so the budget above counts memory rather
                // than entries. Without this override, each bitmap would count as 1.
                return value.getByteCount();
            }
        };
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String key) {
                return bitmaps.get(key);
            }

            @Override
            public void putBitmap(String key, Bitmap bitmap) {
                bitmaps.put(key, bitmap);
            }
        });
        noL1CacheImageLoader = new ImageLoader(requestQueue, null);
    }

    public static RequestManager getInstance() {
        if (instance == null) {
            synchronized (RequestManager.class) {
                if (instance == null) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public ImageLoader getNoL1CacheImageLoader() {
        return noL1CacheImageLoader;
    }

    /**
     * Returns the same request it was given, so the caller can later cancel it while it waits or
     * runs on a worker thread.
     */
    public <T> Request<T> postRequest(Request<T> request) {
        return requestQueue.add(request);
    }
}

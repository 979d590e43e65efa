package com.dortefen.commoncode.network.toolbox;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.dortefen.commoncode.network.Listener;
import com.dortefen.commoncode.network.Request;
import com.dortefen.commoncode.network.RequestQueue;
import com.dortefen.commoncode.network.VolleyError;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * A class to do HTTP-based request/cache/fetch operations for images given
 * a URL.
 */
public class ImageLoader {
    /** HTTP request queue */
    private final RequestQueue requestQueue;

    /**
     * Amount of time to wait after the first response arrives before delivering
     * all responses. Batching can be disabled entirely by setting this to 0.
     */
    private int batchedResponseDelayMs = 100;

    /** The cache implementation to be used as an L1 cache. */
    private final ImageCache imageCache;

    /**
     * HashMap of Cache keys -> BatchedImageRequest used to track in-flight
     * requests so that we can coalesce multiple requests to the same URL into a single
     * network request.
     */
    private final HashMap<String, BatchedImageRequest> inFlightRequests =
            new HashMap<String, BatchedImageRequest>();

    /** HashMap of the currently pending responses (waiting to be delivered). */
    private final HashMap<String, BatchedImageRequest> batchedResponses =
            new HashMap<String, BatchedImageRequest>();

    /** Handler to the main thread. */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Pending Runnable object to deliver a batch of responses, null if none. */
    private Runnable pendingDispatch;

    /**
     * Simple cache adapter interface. If provided to the ImageLoader, it
     * will be used as an L1 cache before dispatch to Volley. Implementations
     * must not block. Implementation with an LruCache is recommended.
     */
    public interface ImageCache {
        /**
         * A null return is treated as a miss by get() and isCached().
         */
        public Bitmap getBitmap(String key);
        public void putBitmap(String key, Bitmap bitmap);
    }

    /**
     * Constructs a new ImageLoader.
     * @param queue The RequestQueue to use for making image requests.
     * @param imageCache The cache to use as an L1 cache.
     */
    public ImageLoader(RequestQueue queue, ImageCache imageCache) {
        // Neither argument is checked here. The image cache is consulted on every get() and
        // isCached() call.
        requestQueue = queue;
        this.imageCache = imageCache;
    }

    /**
     * The default implementation of ImageListener which handles basic functionality
     * of showing a default image until the network response is received, at which point
     * it will switch to either the actual image or the error image.
     * 
     * @param view The imageView that the listener is associated with.
     * @param defaultImageResId Default image resource ID to use, or 0 if it doesn't exist.
     * @param errorImageResId Error image resource ID to use, or 0 if it doesn't exist.
     */
    public static ImageListener getImageListener(final ImageView view, final int defaultImageResId,
            final int errorImageResId) {
        // On a miss, the first call carries a null bitmap, so the default image shows until the
        // second call. A resource id of 0 leaves the view unchanged.
        return new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    view.setImageBitmap(response.getBitmap());
                } else if (defaultImageResId != 0) {
                    view.setImageResource(defaultImageResId);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorImageResId != 0) {
                    view.setImageResource(errorImageResId);
                }
            }

			// Empty bodies required by Listener; this listener only reacts to the bitmap and error
			// callbacks.
			@Override
			public void onUsedCache() {
				
			}

			@Override
			public void onResponse(Object response) {
				
			}

			@Override
			public void onPreRequest() {
				
			}
        };
    }

    /**
     * Interface for the response handlers on image requests.
     * 
     * The call flow is:
     * 1) onResponse(, true) 在发送请求之前调用
     * 2) onResponse(, false)
     * 
     * Listeners are first called with true for isImmediate, holding the cached bitmap if there
     * is one and null otherwise. If the image was not cached, they are called a second time
     * with the actual containerHolder and false for isImmediate.
     * 
     * onErrorResponse comes directly from the Request.
     */
    public interface ImageListener extends Listener {
        /**
         * Listens on a bitmap response indicating success or failure of the request.
         * @param response The container holding a bitmap which can be rendered.
         * @param isImmediate True if this was called during ImageLoader.get() variants.
         *            This can be a useful distinction if it's necessary to know whether
         *            this was called synchronously or asynchronously from a call to
         *            get(url, listener).
         */
        public void onResponse(ImageContainer response, boolean isImmediate);
    }

    /**
     * Checks if the item is available in the cache.
     * @param requestUrl The url of the remote image
     * @param maxWidth The maximum width of the returned image
     * @param maxHeight The maximum height of the returned image
     * @return True if the item exists in cache, false otherwise.
     */
    public boolean isCached(String requestUrl, int maxWidth, int maxHeight) {
        // CENTER_INSIDE is the same default that get() uses, so both produce the same cache key
        // for the same URL and size.
        return isCached(requestUrl, maxWidth, maxHeight, ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * Checks if the item is available in the cache.
     * @param requestUrl The url of the remote image
     * @param maxWidth The maximum width of the returned image
     * @param maxHeight The maximum height of the returned image
     * @param scaleType The ImageViews ScaleType used to calculate the needed image size.
     * @return True if the item exists in cache, false otherwise.
     */
    public boolean isCached(String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        // The in-flight and batched maps are plain HashMaps, so all access is confined to the main
        // thread.
        throwIfNotOnMainThread();

        // The key includes the size and scale type, so one URL requested at two sizes is cached
        // twice.
        String cacheKey = getCacheKey(requestUrl, maxWidth, maxHeight, scaleType);
        return imageCache.getBitmap(cacheKey) != null;
    }
    
    /**
     * Container object for all of the data surrounding an image request.
     */
    public class ImageContainer {
        /**
         * The most relevant bitmap for the container. If the image was in cache, the
         * holder to use for the final bitmap (the one that pairs to the requested URL).
         */
        private Bitmap bitmap;

        /**
         * Null only for containers created on a cache hit. Such containers are skipped by
         * cancelRequest() and by batch delivery.
         */
        private final ImageListener listener;

        /** The cache key that was associated with the request */
        private final String cacheKey;

        /** The request URL that was specified */
        private final String requestUrl;

        /**
         * Constructs an ImageContainer object.
         * @param bitmap The final bitmap (if it exists).
         * @param requestUrl The requested URL for this container.
         * @param cacheKey The cache key that identifies the requested URL for this container.
         */
        public ImageContainer(Bitmap bitmap, String requestUrl,
                String cacheKey, ImageListener listener) {
            this.bitmap = bitmap;
            this.requestUrl = requestUrl;
            this.cacheKey = cacheKey;
            this.listener = listener;
        }

        /**
         * Releases interest in the in-flight request (and cancels it if no one else is listening).
         */
        public void cancelRequest() {
            // A cache-hit container has no listener and no key, so there is no request to release.
            if (listener == null) {
                return;
            }

            // In-flight is checked first. Once a response arrives, the entry moves from
            // inFlightRequests to batchedResponses.
            BatchedImageRequest request = inFlightRequests.get(cacheKey);
            if (request != null) {
                boolean canceled = request.removeContainerAndCancelIfNecessary(this);
                if (canceled) {
                    // The entry is dropped only when the last container left and the request was
                    // canceled.
                    inFlightRequests.remove(cacheKey);
                }
            } else {
                // check to see if it is already batched for delivery.
                request = batchedResponses.get(cacheKey);
                if (request != null) {
                    // The request has already finished, so the return value is ignored. Removing
                    // the container is enough to stop its callback in the pending dispatch.
                    request.removeContainerAndCancelIfNecessary(this);
                    // An emptied batch entry is removed so the dispatch has nothing to walk for
                    // this key.
                    if (request.containers.size() == 0) {
                        batchedResponses.remove(cacheKey);
                    }
                }
            }
        }

        /**
         * Returns the bitmap associated with the request URL if it has been loaded, null otherwise.
         */
        public Bitmap getBitmap() {
            return bitmap;
        }
        
        /**
         * Returns the requested URL for this container.
         */
        public String getRequestUrl() {
            return requestUrl;
        }
    }

    /**
     * Wrapper class used to map a Request to the set of active
     * ImageContainer objects that are interested in its results.
     */
    private class BatchedImageRequest {
        /** The request being tracked */
        private final Request<?> request;

        /** The result of the request being tracked by this item */
        private Bitmap responseBitmap;

        /** Error if one occurred for this response */
        private VolleyError error;

        /** List of all of the active ImageContainers that are interested in the request */
        private final LinkedList<ImageContainer> containers = new LinkedList<ImageContainer>();

        /**
         * Constructs a new BatchedImageRequest object
         * @param request The request being tracked
         * @param container The ImageContainer of the person who initiated the request.
         */
        public BatchedImageRequest(Request<?> request, ImageContainer container) {
            // The initiating container is always the first one in the list.
            this.request = request;
            containers.add(container);
        }

        /**
         * Sets the error of this batched request
         */
        public void setError(VolleyError error) {
            this.error = error;
        }

        /**
         * Gets the error of this batched request
         */
        public VolleyError getError() {
            return error;
        }

        /**
         * Adds another ImageContainer to the list of those interested in the results of
         * the request.
         */
        public void addContainer(ImageContainer container) {
            containers.add(container);
        }

        /**
         * Detatches the bitmap container from the request and cancels the request
         * if no one is left listening.
         */
        public boolean removeContainerAndCancelIfNecessary(ImageContainer container) {
            // ImageContainer does not override equals, so this removes by identity. Removing an
            // absent container changes nothing.
            containers.remove(container);
            if (containers.size() == 0) {
                // Cancels once nobody is listening. A true return tells the caller to drop its map
                // entry.
                request.cancel();
                return true;
            }
            
            return false;
        }
    }

    /**
     * Starts the ImageLoader and begins fetching an image.  If the image is cached, you
     * will get a call back directly within this function with both isImmediate set to
     * true and imageContainer.getBitmap() will contain the requested Bitmap.
     *
     * @param requestUrl The url of the remote image
     * @param imageListener The listener to call when the remote image is loaded
     * @return A container object that contains all of the properties of the request, as well as
     *     the currently available image (default if remote is not loaded).
     */
    public ImageContainer get(String requestUrl, ImageListener imageListener) {
        // Width and height 0 are part of the cache key, so this call never shares a key with a
        // sized request.
        return get(requestUrl, imageListener, 0, 0);
    }

    /**
     * Starts the ImageLoader and begins fetching an image.  If the image is cached, you
     * will get a call back directly within this function with both isImmediate set to
     * true and imageContainer.getBitmap() will contain the requested Bitmap.
     *
     * @param requestUrl The url of the remote image
     * @param imageListener The listener to call when the remote image is loaded
     * @param maxWidth The maximum width to return in the bitmap passed to the listener
     * @param maxHeight The maximum height to return in the bitmap passed to the listener
     * @return A container object that contains all of the properties of the request, as well as
     *     the currently available image (default if remote is not loaded).
     */
    public ImageContainer get(String requestUrl, ImageListener imageListener,
            int maxWidth, int maxHeight) {
        return get(requestUrl, imageListener, maxWidth, maxHeight, ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * Starts the ImageLoader and begins fetching an image.  If the image is cached, you
     * will get a call back directly within this function with both isImmediate set to
     * true and imageContainer.getBitmap() will contain the requested Bitmap.
     * 
     * @param requestUrl The url of the remote image
     * @param imageListener The listener to call when the remote image is loaded
     * @param maxWidth The maximum width to return in the bitmap passed to the listener
     * @param maxHeight The maximum height to return in the bitmap passed to the listener
     * @param scaleType The ImageViews ScaleType used to calculate the needed image size.
     * @return A container object that contains all of the properties of the request, as well as
     *     the currently available image (default if remote is not loaded).
     */
    public ImageContainer get(String requestUrl, final ImageListener imageListener,
            int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {

        // only fulfill requests that were initiated from the main thread.
        throwIfNotOnMainThread();

        // The same key drives the L1 lookup, request coalescing and the eventual putBitmap.
        final String cacheKey = getCacheKey(requestUrl, maxWidth, maxHeight, scaleType);

        // Try to look up the request in the cache of remote images.
        Bitmap cachedBitmap = imageCache.getBitmap(cacheKey);
        // On a hit, the listener is called synchronously with isImmediate true. No request is
        // queued, and the container has no key or listener, so cancelRequest() does nothing.
        if (cachedBitmap != null) {
            // Return the cached bitmap.
            ImageContainer container = new ImageContainer(cachedBitmap, requestUrl, null, null);
            imageListener.onResponse(container, true);
            return container;
        }

        // The bitmap did not exist in the cache, fetch it!
        ImageContainer imageContainer =
                new ImageContainer(null, requestUrl, cacheKey, imageListener);

        // Update the caller to let them know that they should use the default bitmap.
        imageListener.onResponse(imageContainer, true);

        // Check to see if a request is already in-flight.
        BatchedImageRequest request = inFlightRequests.get(cacheKey);
        // Coalesces requests: the container joins the existing request, and one response will
        // serve every container.
        if (request != null) {
            // If it is, add this request to the list of listeners.
            request.addContainer(imageContainer);
            // No second network request is made for the same key.
            return imageContainer;
        }

        // The request is not already in flight. Send the new request to the network and
        // track it.
        Request<Bitmap> newRequest =
            makeImageRequest(requestUrl, maxWidth, maxHeight, scaleType, cacheKey);
        
        //Setting requestTag
        newRequest.setTag("ImageLoader");

        // The tracking entry is what lets later get() calls with the same key join this request,
        // and lets the response find its listeners.
        requestQueue.add(newRequest);
        inFlightRequests.put(cacheKey,
                new BatchedImageRequest(newRequest, imageContainer));
        return imageContainer;
    }

    /**
     * Protected so subclasses can build a different request. The listener routes results back by
     * cacheKey, not by URL. RGB_565 decodes without alpha at two bytes per pixel.
     */
    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
            ImageView.ScaleType scaleType, final String cacheKey) {
        return new ImageRequest(requestUrl, new Listener<Bitmap>() {
            @Override
            public void onPreRequest() {
            }

            @Override
            public void onResponse(Bitmap response) {
                onBitmapResponse(cacheKey, response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                onBitmapError(cacheKey, error);
            }

            @Override
            public void onUsedCache() {
            	
            }
            
        }, maxWidth, maxHeight,
        scaleType, Bitmap.Config.RGB_565);
    }

    /**
     * Sets the amount of time to wait after the first response arrives before delivering all
     * responses. Batching can be disabled entirely by passing in 0.
     * @param newBatchedResponseDelayMs The time in milliseconds to wait.
     */
    public void setBatchedResponseDelay(int newBatchedResponseDelayMs) {
        // A value of 0 still goes through postDelayed, so delivery stays asynchronous and happens
        // on a later pass of the main looper.
        batchedResponseDelayMs = newBatchedResponseDelayMs;
    }

    /**
     * Handler for when an image was successfully loaded.
     * @param cacheKey The cache key that is associated with the image request.
     * @param response The bitmap that was returned from the network.
     */
    protected void onBitmapResponse(String cacheKey, Bitmap response) {
        // cache the image that was fetched.
        imageCache.putBitmap(cacheKey, response);

        // remove the request from the list of in-flight requests.
        BatchedImageRequest request = inFlightRequests.remove(cacheKey);

        // Null when every container canceled before the response arrived. The bitmap is still
        // cached by the line above.
        if (request != null) {
            // Update the response bitmap.
            request.responseBitmap = response;

            // Send the batched response
            batchResponse(cacheKey, request);
        }
    }

    /**
     * Handler for when an image failed to load.
     * @param cacheKey The cache key that is associated with the image request.
     */
    protected void onBitmapError(String cacheKey, VolleyError error) {
        // Remove this request from the list of in-flight requests.
        BatchedImageRequest request = inFlightRequests.remove(cacheKey);

        // Null when everyone canceled. Unlike a success, an error leaves nothing in the L1 cache.
        if (request != null) {
            // Set the error for this request
            request.setError(error);

            // Send the batched response
            batchResponse(cacheKey, request);
        }
    }

    /**
     * Queues a response for batched delivery on the main thread.
     * @param cacheKey The cacheKey used to maintain a list of pending responses.
     * @param request The BatchedImageRequest that tracks the inflight request and its listeners.
     */
    private void batchResponse(String cacheKey, BatchedImageRequest request) {
        // A later response for the same key replaces the earlier entry.
        batchedResponses.put(cacheKey, request);
        // If we don't already have a batch delivery runnable in flight, make a new one.
        // Note that this will be used to deliver responses to all callers in batchedResponses.
        if (pendingDispatch == null) {
            // One runnable delivers everything queued until it runs. For example, with a 100 ms
            // delay, responses arriving at 0 ms and 60 ms are both delivered together at about 100
            // ms.
            pendingDispatch = new Runnable() {
                @Override
                public void run() {
                    for (BatchedImageRequest bir : batchedResponses.values()) {
                        for (ImageContainer container : bir.containers) {
                            // If one of the containers does not have a listener, that means
                            // it was cancelled and we should not callback.
                            if (container.listener == null) {
                                continue;
                            }
                            // An error takes precedence. The bitmap is stored in the container
                            // before the callback, so getBitmap() works inside onResponse.
                            if (bir.getError() == null) {
                                container.bitmap = bir.responseBitmap;
                                container.listener.onResponse(container, false);
                            } else {
                                container.listener.onErrorResponse(bir.getError());
                            }
                        }
                    }
                    // Clearing the map and resetting the field lets the next response schedule a
                    // fresh dispatch.
                    batchedResponses.clear();
                    pendingDispatch = null;
                }
            };
            mainHandler.postDelayed(pendingDispatch, batchedResponseDelayMs);
        }
    }

    /**
     * Compares loopers rather than threads: callers must be on the main looper's thread.
     */
    private void throwIfNotOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }

    /**
     * Creates a cache key for use with the L1 cache.
     * @param url The URL of the request.
     * @param maxWidth The max-width of the output.
     * @param maxHeight The max-height of the output.
     * @param scaleType The scaleType of the imageView.
     */
    private static String getCacheKey(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        // Produces "#W" + maxWidth + "#H" + maxHeight + "#S" + scaleType ordinal + url. A null url
        // throws here. The capacity is only a starting size; the builder grows as needed.
        return new StringBuilder(url.length() + 12).append("#W").append(maxWidth)
                .append("#H").append(maxHeight).append("#S").append(scaleType.ordinal()).append(url)
                .toString();
    }
}

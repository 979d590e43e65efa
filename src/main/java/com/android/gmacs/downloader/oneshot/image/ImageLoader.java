package com.android.gmacs.downloader.oneshot.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import androidx.annotation.NonNull;

import com.android.gmacs.downloader.oneshot.Request;
import com.android.gmacs.downloader.oneshot.RequestQueue;
import com.android.gmacs.downloader.oneshot.Response;
import com.android.gmacs.downloader.oneshot.VolleyError;
import com.android.gmacs.utils.ExecutorUtil;
import com.android.gmacs.utils.UIKitEnvi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Loads bitmaps through the request queue. Callers asking for the same cache key share one
 * request, and results reach listeners in delayed batches on the main thread. inFlightRequests and
 * pendingBatches are plain maps, so every access must stay on the main thread.
 */
public class ImageLoader {

    /**
     * The request queue which is used by the all the image loading
     */
    private final RequestQueue requestQueue;

    /**
     * The cache which is used for cache images to avoid the duplicate request.
     */
    final ImageCache imageCache;

    /**
     * The requests which are currently in flight, keyed by cache key.
     */
    private final HashMap<String, BatchedImageRequest> inFlightRequests = new HashMap<>();
    /**
     * Holds finished requests until the next batch runs. An entry leaves only when the batch runs
     * or when its last container is cancelled.
     */
    private final HashMap<String, BatchedImageRequest> pendingBatches = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The current batch runnable
     */
    private Runnable batchRunnable;
    /**
     * Delay in milliseconds from the first finished request to batch delivery. Results that finish
     * inside that window join the same batch.
     */
    private int batchedResponseDelay = 100;

    public ImageLoader(RequestQueue requestQueue, ImageCache imageCache) {
        this.requestQueue = requestQueue;
        this.imageCache = imageCache;
    }

    /**
     * A resource id of 0 leaves the view untouched. get() first reports a miss with a null bitmap,
     * so the default image shows until the real image or the error image arrives.
     */
    public static ImageListener getImageListener(final ImageView view,
                                                 final int defaultImageResId, final int errorImageResId) {
        return new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorImageResId != 0) {
                    view.setImageResource(errorImageResId);
                }
            }

            @Override
            public void onResponse(ImageContainer response,
                                   boolean isImmediate) {
                if (response.getBitmap() != null) {
                    view.setImageBitmap(response.getBitmap());
                } else if (defaultImageResId != 0) {
                    view.setImageResource(defaultImageResId);
                }
            }
        };
    }

    /**
     * 创建异步加载图片的请求对象
     *
     * @param url       图片地址
     * @param maxWidth  最大宽度
     * @param maxHeight 最大高度
     * @param scaleType 缩放模式
     * @param shape     形状
     * @param maskResId 蒙板Id
     * @param cacheKey  缓存key
     * @return 请求
     */
    protected Request<Bitmap> createRequest(final String url, final int maxWidth, final int maxHeight,
                                            final ScaleType scaleType, final int shape,
                                            final int maskResId, final String cacheKey) {
        return new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                int degree = 0;
                // Exif orientation is read only for local paths. Any path starting with "http",
                // including https, skips the read.
                if (!isHttpUrl(url)) {
                    degree = readPictureDegree(url);
                }
                if (degree != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degree);
                    // At 90 or 270 degrees the rotated bitmap has width and height swapped. The
                    // mask math below uses this rotated size.
                    response = Bitmap.createBitmap(response, 0, 0, response.getWidth(), response.getHeight(),
                            matrix, true);
                }
                // Masking outputs exactly maxWidth x maxHeight, so both must be positive whenever
                // maskResId is non-zero. Bitmap.createBitmap rejects zero sizes.
                if (maskResId != 0) {
                    Drawable maskDrawable = UIKitEnvi.appContext.getResources().getDrawable(maskResId);
                    if (maskDrawable != null) {
                        // Mask bitmap.
                        Bitmap output = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
                        // Get mask drawable and set its bounds.
                        maskDrawable.setBounds(0, 0, maxWidth, maxHeight);
                        // Create a canvas base on output bitmap.
                        Canvas canvas = new Canvas(output);
                        // Get a new paint.
                        Paint paint = new Paint();
                        // The mask is drawn before the bitmap, and SRC_IN then keeps bitmap pixels
                        // only where the mask is opaque. Reversing the order leaves just the mask.
                        paint.setAntiAlias(true);
                        // Draw mask on canvas.
                        maskDrawable.draw(canvas);
                        // Set mask mode.
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                        // Create matrix to scale and translate the target bitmap.
                        float scale = 1.0F;
                        float dx = 0.0F;
                        float dy = 0.0F;

                        // Compares aspect ratios by cross-multiplying, which avoids division.
                        // Example: a 200x100 source into 100x100 gives 20000 > 10000, so scale =
                        // 100/100 = 1.0 and dx = (100 - 200) * 0.5 = -50, cropping 50 px from each
                        // side.
                        if (response.getWidth() * maxHeight > maxWidth * response.getHeight()) {
                            scale = (float) maxHeight / response.getHeight();
                            dx = (maxWidth - scale * response.getWidth()) * 0.5F;
                        } else {
                            // Sources that are taller or of equal aspect fit the width and are
                            // centered vertically.
                            scale = (float) maxWidth / response.getWidth();
                            dy = (maxHeight - scale * response.getHeight()) * 0.5F;
                        }
                        Matrix matrix2 = new Matrix();
                        matrix2.setScale(scale, scale);
                        // postTranslate applies after the scale, so dx and dy are in output
                        // pixels.
                        matrix2.postTranslate(dx, dy);
                        // Draw target bitmap by matrix.
                        canvas.drawBitmap(response, matrix2, paint);
                        if (imageCache != null) {
                            // The rotated bitmap, before masking, is also cached under the key
                            // with mask 0. A later unmasked get() for this url and size then hits
                            // the cache.
                            imageCache.putBitmap(getCacheKey(url, maxWidth, maxHeight, scaleType, shape, 0), response);
                        }
                        response = output;
                    }
                }

                final Bitmap loaded = response;
                // Completion goes through the UI thread, the only place inFlightRequests and the
                // batch state are touched.
                ExecutorUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onBitmapLoaded(cacheKey, loaded);
                    }
                });
            }
        }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, shape, maskResId, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                ExecutorUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deliverError(cacheKey, error);
                    }
                });
            }
        });
    }

    /**
     * The bitmap is cached even when every container was cancelled, so a later get() for the key
     * finds it.
     */
    protected void onBitmapLoaded(String cacheKey, Bitmap response) {
        // Save the loaded image to the cache.
        if (imageCache != null) {
            imageCache.putBitmap(cacheKey, response);
        }

        // Remove the request from the list of in-flight requests.
        BatchedImageRequest request = inFlightRequests.remove(cacheKey);

        if (request != null) {
            request.bitmap = response;
            scheduleBatchDispatch(cacheKey, request);
        }
    }

    /**
     * Errors are not cached, so the next get() for this key issues a new request.
     */
    protected void deliverError(String cacheKey, VolleyError error) {
        BatchedImageRequest request = inFlightRequests.remove(cacheKey);
        if (request != null) {
            request.setError(error);
            scheduleBatchDispatch(cacheKey, request);
        }
    }

    public ImageContainer get(String requestUrl, ImageListener imageListener) {
        return get(requestUrl, imageListener, 0, 0);
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Uses CENTER_INSIDE, so its key differs from the one get(url, listener, w, h) builds with
     * CENTER_CROP.
     */
    public boolean isCached(String requestUrl, int maxWidth, int maxHeight) {
        return isCached(requestUrl, maxWidth, maxHeight, ScaleType.CENTER_INSIDE, 0, 0);
    }

    /**
     * A plain prefix test: any string starting with "http" counts. path must be non-null.
     */
    public boolean isHttpUrl(String path) {
        return path.startsWith("http");
    }

    /**
     * Takes effect for batches scheduled after the call. A batch already posted keeps its old
     * delay.
     */
    public void setBatchedResponseDelay(int newBatchedResponseDelayMs) {
        batchedResponseDelay = newBatchedResponseDelayMs;
    }

    public ImageContainer get(String requestUrl, ImageListener imageListener, int maxWidth, int maxHeight) {
        return get(requestUrl, imageListener, maxWidth, maxHeight, ScaleType.CENTER_CROP, 0, 0);
    }

    public boolean isCached(String requestUrl, int maxWidth, int maxHeight, ScaleType scaleType, int shape,
                            int maskResId) {
        // Throws IllegalStateException off the main thread.
        checkMainThread();
        if (imageCache == null) {
            return false;
        }
        String cacheKey = getCacheKey(requestUrl, maxWidth, maxHeight, scaleType, shape, maskResId);
        return imageCache.getBitmap(cacheKey) != null;
    }

    /**
     * Returns the cached image or issues a request for it.
     * @param requestUrl      The url of the remote image
     * @param imageListener   Called with the container of the image.
     * @param maxWidth        The maximum width of the returned image.
     * @param maxHeight       The maximum height of the returned image.
     * @param scaleType       The ImageViews ScaleType used to calculate the needed image size.
     * @param shape           The shape of generated image.
     * @param maskResId       The image used to mask the generated image.
     * @return                The container object
     */
    public ImageContainer get(String requestUrl, ImageListener imageListener, int maxWidth, int maxHeight,
                              ScaleType scaleType, int shape, int maskResId) {
        // Throws off the main thread. A cache hit answers synchronously. The returned container
        // has no listener or key, so cancelRequest() on it does nothing.
        checkMainThread();
        String cacheKey = getCacheKey(requestUrl, maxWidth, maxHeight, scaleType, shape, maskResId);
        if (imageCache != null) {
            Bitmap bitmap = imageCache.getBitmap(cacheKey);
            if (bitmap != null) {
                ImageContainer imageContainer = new ImageContainer(bitmap, requestUrl, null, null);
                imageListener.onResponse(imageContainer, true);
                return imageContainer;
            }
        }
        ImageContainer imageContainer = new ImageContainer(null, requestUrl, cacheKey, imageListener);
        // A miss is also reported at once with a null bitmap, so the caller can show a placeholder
        // before any network result.
        imageListener.onResponse(imageContainer, true);
        BatchedImageRequest request = inFlightRequests.get(cacheKey);
        if (request != null) {
            // Joins the running request instead of starting a second one for the same key.
            request.addContainer(imageContainer);
            return imageContainer;
        }
        Request<Bitmap> newRequest = createRequest(requestUrl, maxWidth, maxHeight, scaleType, shape, maskResId, cacheKey);
        // The in-flight entry must exist before onBitmapLoaded or deliverError runs for this key;
        // otherwise the result reaches no container.
        requestQueue.add(newRequest);
        inFlightRequests.put(cacheKey, new BatchedImageRequest(newRequest, imageContainer));
        return imageContainer;
    }

    /**
     * 判断图片是否需要旋转
     *
     * @param path 图片路径
     * @return 旋转角度
     */
    final int readPictureDegree(String path) {
        // Only the three pure rotations map to a degree. Mirrored orientations, a missing tag and
        // an unreadable file all give 0.
        int degree = 0;
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            Log.v("WChatMediaProvider", "readPictureDegree: orientation-------->" + orientation);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.v("WChatMediaProvider", "readPictureDegree: degree-origin------->" + degree);
        return degree;
    }

    /**
     * At most one batch runnable is posted at a time. A second result for the same key inside the
     * window replaces the first entry.
     */
    private void scheduleBatchDispatch(String cacheKey, BatchedImageRequest request) {
        pendingBatches.put(cacheKey, request);
        if (batchRunnable == null) {
            batchRunnable = new Runnable() {
                @Override
                public void run() {
                    for (BatchedImageRequest bir : pendingBatches.values()) {
                        for (ImageContainer container : bir.containers) {
                            if (container.listener == null) {
                                continue;
                            }
                            if (bir.getError() == null) {
                                // The bitmap is set before the callback so getBitmap() inside
                                // onResponse returns it.
                                container.bitmap = bir.bitmap;
                                container.listener.onResponse(container, false);
                            } else {
                                container.listener.onErrorResponse(bir.getError());
                            }
                        }
                    }
                    // Clearing the map and nulling the runnable lets the next finished request
                    // post a fresh batch.
                    pendingBatches.clear();
                    batchRunnable = null;
                }
            };
            mainHandler.postDelayed(batchRunnable, batchedResponseDelay);
        }
    }

    /**
     * Handles multiple requests for image loading and composing.
     *
     * @param requestUrls     The request urls of the remote images
     * @param multiListener   Called when the images are loaded.
     * @param multiComposer   Composer of images.
     * @param maxWidth        The maximum width of the returned image.
     * @param maxHeight       The maximum height of the returned image.
     * @param scaleType       The ImageViews ScaleType used to calculate the needed image size.
     * @param shape           The shape of generated image.
     * @param maskId          The image used to mask the generated image.
     * @return                The container object
     */
    public MultiImageContainer get(String[] requestUrls, MultiImageListener multiListener,
                                   MultiImageComposer multiComposer, int maxWidth, int maxHeight, ScaleType scaleType,
                                   int shape, int maskId) {
        // A null array reports a null container at once and returns null. multiListener must be
        // non-null on this path.
        if (requestUrls == null) {
            multiListener.onResponse(null, true);
            return null;
        }

        // The key covers the url count, every url in order, the size, scale type, shape and mask.
        String cacheKey = getMultiCacheKey(requestUrls, maxWidth, maxHeight, scaleType, shape, maskId);
        if (imageCache != null) {
            Bitmap bitmap = imageCache.getBitmap(cacheKey);
            if (bitmap != null) {
                // A cache hit gets no listener or composer, so cancelRequest() on it only sets the
                // flag.
                MultiImageContainer container = new MultiImageContainer(bitmap, requestUrls, cacheKey,null,null);
                if (multiListener != null) {
                    multiListener.onResponse(container, true);
                }
                return container;
            }
        }

        MultiImageContainer imageContainer = new MultiImageContainer(null, requestUrls, cacheKey,
                multiListener, multiComposer);
        // A miss is reported at once with a null bitmap, before any image loads.
        if (multiListener != null) {
            multiListener.onResponse(imageContainer, true);
        }
        imageContainer.loadImages(maxWidth, maxHeight, scaleType, shape, maskId);
        return imageContainer;
    }

    private void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }

    /**
     * Creates a cache key for use with the image cache.
     * @param requestUrl    The request url of the remote image
     * @param maxWidth      The width of the returned image.
     * @param maxHeight     The height of the returned image.
     * @param scaleType     The ScaleType used to calculate the needed image size.
     * @param shape         The shape of generated image.
     * @param maskResId     The image used to mask the generated image.
     */
    private String getCacheKey(String requestUrl, int maxWidth, int maxHeight, ScaleType scaleType, int shape, int maskResId) {
        // Example: 100x80 with shape 0 and mask 0 gives "#W100#H80#S" + scaleType ordinal +
        // "#DS0#DE0" + url. Requests that differ in any parameter never share a bitmap or a
        // request.
        return "#W" + maxWidth +
                "#H" + maxHeight +
                "#S" + scaleType.ordinal() +
                "#DS" + shape +
                "#DE" + maskResId + requestUrl;
    }

    /**
     * Creates a cache key for image collection.
     * @param requestUrls   The request urls of the remote images
     * @param maxWidth      The width of the returned image.
     * @param maxHeight     The height of the returned image.
     * @param scaleType     The ScaleType used to calculate the needed image size.
     * @param shape         The shape of generated image.
     * @param maskId        The image used to mask the generated image.
     */
    private String getMultiCacheKey(@NonNull String[] requestUrls, int maxWidth, int maxHeight, ScaleType scaleType,
                                    int shape, int maskId) {
        StringBuilder urls = new StringBuilder();
        for (String url : requestUrls) {
            urls.append(url);
        }

        return "#N" + requestUrls.length +
                "#W" + maxWidth +
                "#H" + maxHeight +
                "#S" + scaleType.ordinal() +
                "#DS" + shape +
                "#DE" + maskId + urls.toString();
    }

    /**
     * onResponse can come twice on a miss: first at once (isImmediate true) with a null bitmap,
     * then with the bitmap. Failures come through onErrorResponse instead.
     */
    public interface ImageListener extends Response.ErrorListener {
        void onResponse(ImageContainer container, boolean isImmediate);
    }

    /**
     * Composer of multi image. Callback when all images are loaded.
     */
    public interface MultiImageComposer {
        /**
         * Containers of failed urls stay in the list with a null bitmap, so the composer must
         * handle them. Returning null means nothing is cached and the listener is not called.
         */
        Bitmap onCompose(ArrayList<ImageContainer> imageArray);
    }

    /**
     * Interface for the response handlers on multi image requests.
     */
    public interface MultiImageListener {
        void onResponse(MultiImageContainer response, boolean isImmediate);
    }


    /**
     * Interface for the image caches
     */
    public interface ImageCache {
        Bitmap getBitmap(String key);
        void putBitmap(String key, Bitmap bitmap);
    }

    /**
     * A Container of single image loading request.
     */
    public class ImageContainer {
        private final String requestUrl;
        private Bitmap bitmap;
        private final ImageListener listener;
        private final String cacheKey;

        public ImageContainer(Bitmap bitmap, String requestUrl, String cacheKey, ImageListener listener) {
            this.bitmap = bitmap;
            this.requestUrl = requestUrl;
            this.cacheKey = cacheKey;
            this.listener = listener;
        }

        /**
         * Containers from cache hits have no listener and cancel nothing. While the request is in
         * flight, the container leaves it, and the network request is cancelled once no container
         * remains. After completion, the container is dropped from the pending batch so it gets no
         * callback.
         */
        public void cancelRequest() {
            if (listener == null) {
                return;
            }

            BatchedImageRequest request = inFlightRequests.get(cacheKey);
            if (request != null) {
                boolean canceled = request.removeContainerAndCancelIfNecessary(this);
                if (canceled) {
                    inFlightRequests.remove(cacheKey);
                }
            } else {
                request = pendingBatches.get(cacheKey);
                if (request != null) {
                    request.removeContainerAndCancelIfNecessary(this);
                    if (request.containers.size() == 0) {
                        pendingBatches.remove(cacheKey);
                    }
                }
            }
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getRequestUrl() {
            return requestUrl;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    private class BatchedImageRequest {
        private final Request<?> request;
        private Bitmap bitmap;
        private VolleyError error;
        private final LinkedList<ImageContainer> containers = new LinkedList<>();

        public BatchedImageRequest(Request<?> request, ImageContainer container) {
            this.request = request;
            this.containers.add(container);
        }

        public void addContainer(ImageContainer container) {
            // Removing first keeps a container listed only once, so its listener fires once per
            // result.
            containers.remove(container);
            containers.add(container);
        }

        public VolleyError getError() {
            return error;
        }

        /**
         * Removes the container responding to the request and cancels the related request if no other
         * containers are responsible for it.
         * @return  True if the request was canceled, false otherwise.
         */
        public boolean removeContainerAndCancelIfNecessary(ImageContainer container) {
            // remove() matches by equals, which ImageContainer does not override, so only the same
            // instance is removed.
            containers.remove(container);
            if (containers.size() == 0) {
                request.cancel();
                return true;
            }
            return false;
        }

        public void setError(VolleyError error) {
            this.error = error;
        }
    }

    /**
     * A Container of multi image loading request.
     */
    public class MultiImageContainer {
        private Bitmap bitmap;
        private final ArrayList<ImageContainer> containers;
        private final String[] requestUrls;
        private int pendingCount;
        private int totalCount;
        private MultiImageListener listener;
        private MultiImageComposer composer;
        private final String cacheKey;
        /**
         * Set by cancelRequest(). Once true, deliver() neither composes nor calls the listener.
         */
        private volatile boolean cancelled;
        private boolean cacheable = true;

        MultiImageContainer(Bitmap bitmap, String[] requestUrls, String cacheKey,
                            MultiImageListener listener, MultiImageComposer composer) {
            this.requestUrls = requestUrls;
            this.cacheKey = cacheKey;
            // requestUrls must be non-null. An empty array leaves pendingCount at 0 and nothing is
            // loaded, so only the immediate null-bitmap callback reaches the listener.
            this.totalCount = requestUrls.length;
            this.containers = new ArrayList<>(totalCount);

            // pendingCount counts urls not yet answered. A container built from a cached bitmap
            // waits on none.
            if (bitmap == null) {
                pendingCount = totalCount;
            } else {
                this.bitmap = bitmap;
            }

            this.listener = listener;
            this.composer = composer;
        }

        public void cancelRequest() {
            cancelled = true;

            // Only a container built on a cache hit has neither, and it has no child requests.
            if (listener == null && composer == null)
                return;

            for (ImageContainer container : containers) {
                container.cancelRequest();
            }
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String[] getRequestUrls() {
            return requestUrls;
        }

        /**
         * Composes at most once, because containers are cleared afterwards. When cacheable is
         * false the result is still delivered but not stored, so a later request retries the
         * failed urls.
         */
        private void deliver(boolean isImmediate) {
            if (cancelled) {
                return;
            }

            Bitmap bitmap = null;
            if (composer != null) {
                bitmap = composer.onCompose(containers);
            }

            containers.clear();

            if (bitmap == null) {
                return;
            }

            if (imageCache != null && cacheable) {
                imageCache.putBitmap(cacheKey, bitmap);
            }

            this.bitmap = bitmap;
            if (listener != null) {
                listener.onResponse(this, isImmediate);
            }
        }

        /**
         * Load images for composing.
         *
         * @param maxWidth        The maximum width of the returned image.
         * @param maxHeight       The maximum height of the returned image.
         * @param scaleType       The ImageViews ScaleType used to calculate the needed image size.
         * @param shape           The shape of generated image.
         * @param maskId          The image used to mask the generated image.
         */
        void loadImages(final int maxWidth, final int maxHeight, final ScaleType scaleType, int shape, int maskId) {
            for (final String url : requestUrls) {
                ImageListener listener = new ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed non-empty url keeps the composed image out of the cache.
                        if (cacheable) {
                            cacheable = TextUtils.isEmpty(url);
                        }
                        // A failure counts as answered, so the composer still runs with whatever
                        // loaded.
                        pendingCount--;
                        if (pendingCount == 0) {
                            deliver(false);
                        }
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // The immediate null-bitmap callback on a miss is ignored; only real
                        // bitmaps count down.
                        if (response.getBitmap() != null) {
                            pendingCount--;
                            // A cache hit arrives before get() returns, so it is added here. Later
                            // results belong to a container added below, and contains() prevents a
                            // second entry.
                            if (isImmediate) {
                                containers.add(response);
                            }
                            if (pendingCount == 0) {
                                // When every url is cached, composing happens synchronously inside
                                // loadImages with isImmediate true.
                                deliver(isImmediate);
                            }
                        }
                    }
                };

                ImageContainer imageContainer = get(url, listener, maxWidth, maxHeight, scaleType, shape, maskId);
                if (!containers.contains(imageContainer)) {
                    containers.add(imageContainer);
                }
            }
        }
    }

}

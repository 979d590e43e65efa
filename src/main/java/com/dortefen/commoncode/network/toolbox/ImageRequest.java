/*
 * Downloads an image with a GET at low priority and decodes it into a Bitmap when the response is
 * parsed. parseNetworkResponse unzips the body. When a width or height limit is set, it first
 * decodes only the bounds to pick a power-of-two sample size, then decodes the pixels. A body that
 * won't decode, any exception or running out of memory gives an error response; a bitmap comes
 * with a cache entry built from the headers. deliverResponse hands the bitmap to the listener if
 * one is set.
 */
package com.dortefen.commoncode.network.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView.ScaleType;

import com.dortefen.commoncode.network.Listener;
import com.dortefen.commoncode.network.NetworkResponse;
import com.dortefen.commoncode.network.Request;
import com.dortefen.commoncode.network.Response;
import com.dortefen.commoncode.network.VolleyError;

/**
 * Fetches an image and decodes it to a Bitmap of the given config, sampled down to fit
 * maxWidth x maxHeight when they are set (0 means no limit). The scale type is left to the view.
 */
public class ImageRequest extends Request<Bitmap> {
    private final Bitmap.Config decodeConfig;
    private final int maxWidth;
    private final int maxHeight;

    public ImageRequest(String url, Listener<Bitmap> listener, int maxWidth, int maxHeight,
            ScaleType scaleType, Bitmap.Config decodeConfig) {
        super(Method.GET, url, listener);
        this.decodeConfig = decodeConfig;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        try {
            byte[] data = VolleyUtils.getUngzippedContent(response.data, response.headers, null);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = decodeConfig;
            if (maxWidth > 0 || maxHeight > 0) {
                // The bounds-only pass fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // decodeByteArray returns null for data it can't decode.
            if (bitmap == null) {
                return Response.error(new VolleyError(response));
            }
            return Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new VolleyError(e));
        } catch (OutOfMemoryError e) {
            return Response.error(new VolleyError(e));
        }
    }

    /** The largest power of two that keeps the image at least as big as the limits. */
    private int sampleSize(int width, int height) {
        // Float.MAX_VALUE stands for no limit on that side. With both limits set, the smaller
        // ratio wins, so neither side falls below its limit. For 4000x3000 into 1000x1000 the
        // ratios are 4 and 3, giving 2, which decodes to 2000x1500.
        float ratio = Float.MAX_VALUE;
        if (maxWidth > 0) {
            ratio = Math.min(ratio, (float) width / maxWidth);
        }
        if (maxHeight > 0) {
            ratio = Math.min(ratio, (float) height / maxHeight);
        }
        int n = 1;
        // A ratio under 2, a negative one included, leaves the sample size at 1.
        while (n * 2 <= ratio) {
            n *= 2;
        }
        return n;
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        if (getListener() != null) {
            getListener().onResponse(response);
        }
    }
}

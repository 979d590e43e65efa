/*
 * Decodes the bytes twice. The first pass reads only the bounds, to pick a power-of-two sample
 * size from maxWidth, maxHeight and scaleType. The second pass decodes the pixels with
 * decodeConfig. For SHAPE_CIRCLE, the centre square is then drawn into a round ARGB_8888 bitmap.
 * Empty data or an undecodable image becomes an error response that carries the NetworkResponse.
 */
package com.android.gmacs.downloader.oneshot.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.ImageView.ScaleType;

import com.android.gmacs.downloader.oneshot.HttpHeaderParser;
import com.android.gmacs.downloader.oneshot.NetworkResponse;
import com.android.gmacs.downloader.oneshot.Request;
import com.android.gmacs.downloader.oneshot.Response;
import com.android.gmacs.downloader.oneshot.VolleyError;

/**
 * Decodes an image answer (or a local file) into a bitmap no larger than maxWidth x maxHeight
 * (0 means unbounded), sampled down by powers of two. Shape 1 cuts the bitmap to a circle.
 */
public class ImageRequest extends Request<Bitmap> {

    public static final int SHAPE_CIRCLE = 1;

    private final Response.Listener<Bitmap> listener;
    private final int maxWidth;
    private final int maxHeight;
    private final ScaleType scaleType;
    private final Bitmap.Config decodeConfig;
    private final int shape;

    public ImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                        ScaleType scaleType, Bitmap.Config decodeConfig, int shape, int maskResId,
                        Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.scaleType = scaleType;
        this.decodeConfig = decodeConfig;
        this.shape = shape;
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        byte[] data = response.data;
        // The error keeps the response, so its status code reaches the error listener.
        if (data == null || data.length == 0) {
            return Response.error(new VolleyError(response));
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels, so the
        // sample size is known before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = decodeConfig;
        // If the bounds pass failed, outWidth and outHeight are not positive and sampleSize
        // returns 1.
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // decodeByteArray returns null for data it cannot decode.
        if (bitmap == null) {
            return Response.error(new VolleyError(response));
        }
        if (shape == SHAPE_CIRCLE) {
            bitmap = circle(bitmap);
        }
        // The cache entry is built from the answer's headers; for a local file those headers are
        // empty.
        return Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * The largest power of two that keeps the decoded size at least the requested size.
     */
    int sampleSize(int width, int height) {
        // FIT_XY images are decoded at full size. A bound of 0 or less places no limit on its
        // side.
        if ((maxWidth <= 0 && maxHeight <= 0) || width <= 0 || height <= 0 || scaleType == ScaleType.FIT_XY) {
            return 1;
        }
        int sample = 1;
        // Doubles the sample while the next halving still meets every positive bound. A 4000x3000
        // image with bounds 800x600 passes 2 (2000x1500) and 4 (1000x750), then stops at 4 because
        // 4000/8 = 500 is below 800.
        while ((maxWidth <= 0 || width / (sample * 2) >= maxWidth)
                && (maxHeight <= 0 || height / (sample * 2) >= maxHeight)) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap circle(Bitmap source) {
        // The circle's diameter is the shorter side, and the longer side is cropped equally at
        // both ends.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // Shifts the source so its centre lies under the circle. For a 300x200 bitmap the size is
        // 200, and the shader moves 50 px left.
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // Anti-aliasing smooths the edge, and pixels outside the circle stay transparent in the
        // ARGB_8888 output.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}

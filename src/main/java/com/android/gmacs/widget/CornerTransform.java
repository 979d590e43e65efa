/*
 * A Glide bitmap transformation that center-crops the source to the output's aspect ratio at
 * source resolution, then paints it with rounded corners. Corners can be kept square with
 * setExceptCorner. transform works out the crop size and scales the radius from output pixels to
 * crop pixels. It then takes a bitmap from Glide's pool and draws through a BitmapShader
 * translated to center the crop. updateDiskCacheKey writes nothing into the key.
 */
package com.android.gmacs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.security.MessageDigest;

public class CornerTransform implements Transformation<Bitmap> {
    private BitmapPool bitmapPool;
    /**
     * Stored exactly as passed to the constructor. It is used as a corner radius in output pixels
     * and scaled to crop pixels in transform.
     */
    private float radius;
    private boolean exceptTopLeft;
    private boolean exceptTopRight;
    private boolean exceptBottomLeft;
    private boolean exceptBottomRight;

    public CornerTransform(Context context, float diameterDp) {
        bitmapPool = Glide.get(context).getBitmapPool();
        radius = diameterDp;
    }

    /**
     * A true flag keeps that corner square. The flags are read on each transform call, so set them
     * before loading.
     */
    public void setExceptCorner(boolean exceptTopLeft, boolean exceptTopRight, boolean exceptBottomLeft, boolean exceptBottomRight) {
        this.exceptTopLeft = exceptTopLeft;
        this.exceptTopRight = exceptTopRight;
        this.exceptBottomLeft = exceptBottomLeft;
        this.exceptBottomRight = exceptBottomRight;
    }


    @NonNull
    @Override
    public Resource<Bitmap> transform(@NonNull Context context, @NonNull Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap bitmap = resource.get();
        int targetWidth, targetHeight;
        // For a wide output, the crop keeps the full source width when the height it needs fits.
        // Example: a 1000x800 source with a 200x100 output gives 1000 * 0.5 = 500, so the crop is
        // 1000x500. A 1000x400 source would need 500 > 400, so the crop becomes 400 * 2 = 800 by
        // 400.
        if (outWidth > outHeight) {
            targetHeight = (int) (bitmap.getWidth() * ((float) outHeight / outWidth));
            if (targetHeight > bitmap.getHeight()) {
                targetHeight = bitmap.getHeight();
                targetWidth = (int) (bitmap.getHeight() * ((float) outWidth / outHeight));
            } else {
                targetWidth = bitmap.getWidth();
            }
        } else if (outWidth < outHeight) {
            // The tall-output case mirrors the one above: height is kept, unless the width it
            // needs exceeds the source, in which case width is kept.
            targetWidth = (int) (bitmap.getHeight() * ((float) outWidth / outHeight));
            if (targetWidth > bitmap.getWidth()) {
                targetWidth = bitmap.getWidth();
                targetHeight = (int) (bitmap.getWidth() * ((float) outHeight / outWidth));
            } else {
                targetHeight = bitmap.getHeight();
            }
        } else {
            // A square output uses the shorter source side as its side.
            targetWidth = Math.min(bitmap.getWidth(), bitmap.getHeight());
            targetHeight = targetWidth;
        }
        // Converts the radius from output pixels to crop pixels. Example: radius 10, output height
        // 100 and crop height 500 gives 50.
        float radius = this.radius * (targetHeight / (float) outHeight);
        Bitmap output = bitmapPool.get(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        if (null == output) {
            output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Half of the extra width and height, so the shader's translation takes the crop from the
        // center of the source.
        int dx = (bitmap.getWidth() - targetWidth) / 2;
        int dy = (bitmap.getHeight() - targetHeight) / 2;
        if (dx != 0 || dy != 0) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(-dx, -dy);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        paint.setAntiAlias(true);

        RectF rectF = new RectF(0f, 0f, canvas.getWidth(), canvas.getHeight());
        canvas.drawRoundRect(rectF, radius, radius, paint);

        // Painting a radius-sized square with the same shader fills in the rounded corner. The
        // image shows through, so the corner looks square.
        if (exceptTopLeft) {
            canvas.drawRect(0, 0, radius, radius, paint);
        }
        if (exceptTopRight) {
            canvas.drawRect(canvas.getWidth() - radius, 0, canvas.getWidth(), radius, paint);
        }
        if (exceptBottomLeft) {
            canvas.drawRect(0, canvas.getHeight() - radius, radius, canvas.getHeight(), paint);
        }
        if (exceptBottomRight) {
            canvas.drawRect(canvas.getWidth() - radius, canvas.getHeight() - radius, canvas.getWidth(), canvas.getHeight(), paint);
        }
        // Wrapping the bitmap with the pool lets Glide return it to the pool when the resource is
        // recycled.
        return BitmapResource.obtain(output, bitmapPool);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {

    }
}

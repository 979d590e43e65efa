/*
 * Composes up to four bitmaps into one width-by-height image, as a circle or a rectangle.
 * onCompose first gives each container without a bitmap a default avatar, then paints a white base
 * shape. It switches the paint to SRC_ATOP so pictures only show over that base, places tiles in a
 * layout chosen by the container count, and outlines the circle. computeCropRect center-crops each
 * source to the output's aspect ratio.
 */
package com.android.gmacs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.android.gmacs.R;
import com.android.gmacs.downloader.oneshot.image.ImageLoader;

import java.util.ArrayList;

public class MultiImageComposer implements ImageLoader.MultiImageComposer {
    /**
     * Output size and shape, fixed by the constructor and read on every compose.
     */
    private int height;
    private int width;
    private boolean rectangular;

    public MultiImageComposer(int width, int height, boolean rectangular) {
        this.width = width;
        this.height = height;
        this.rectangular = rectangular;
    }

    /**
     * Center-crops a bitmap to the dstWidth:dstHeight ratio; the cross-multiplied test avoids
     * division, e.g. 200x100 into 1:1 gives left 50, right 150, full height.
     */
    private Rect computeCropRect(Bitmap bitmap, int dstWidth, int dstHeight) {
        Rect rect = new Rect();
        if (bitmap.getWidth() * dstHeight > bitmap.getHeight() * dstWidth) {
            rect.left = (int) ((bitmap.getWidth() - (bitmap.getHeight() * 1f * dstWidth / dstHeight)) / 2);
            rect.right = bitmap.getWidth() - rect.left;
            rect.top = 0;
            rect.bottom = bitmap.getHeight();
        } else {
            rect.left = 0;
            rect.right = bitmap.getWidth();
            rect.top = (int) ((bitmap.getHeight() - (bitmap.getWidth() * 1f * dstHeight / dstWidth)) / 2);
            rect.bottom = bitmap.getHeight() - rect.top;
        }
        return rect;
    }


    @Override
    public Bitmap onCompose(ArrayList<ImageLoader.ImageContainer> recycledContainers) {

        // The circle radius is cy, so it spans the full height.
        final float cx = width / 2f;
        final float cy = height / 2f;
        final float borderWidth = GmacsUtils.dipToPixel(1f);
        Bitmap defaultBitmap = null;
        for (ImageLoader.ImageContainer container : recycledContainers) {
            if (container.getBitmap() == null) {
                // 本地默认头像
                if (defaultBitmap == null) {
                    defaultBitmap = BitmapFactory.decodeResource(UIKitEnvi.appContext
                            .getResources(), R.drawable.gmacs_ic_default_avatar);
                }
                container.setBitmap(defaultBitmap);
            }
        }

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        RectF rectSrc = new RectF();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        if (rectangular) {
            canvas.drawRect(0, height, width, 0, paint);
        } else {
            canvas.drawCircle(cx, cy, cy, paint);
        }
        //设置取两个图层交集部分,且只显示被取得的上图部分（即下图中取）
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));


        // Each tile is half the width by half the height, the same ratio as the whole image, which
        // is why cropping to width:height fits every tile; half the border width on each side of
        // the center leaves the gap, e.g. width 100 with a 2px border ends the left tile at 49 and
        // starts the right at 51.
        if (recycledContainers.size() == 4) {
            Bitmap bitmap = recycledContainers.get(0).getBitmap();
            rectSrc.left = 0;
            rectSrc.right = cx - borderWidth / 2;
            rectSrc.top = 0;
            rectSrc.bottom = cy - borderWidth / 2;
            canvas.drawBitmap(bitmap, computeCropRect(bitmap, width, height), rectSrc, paint);

            bitmap = recycledContainers.get(1).getBitmap();
            rectSrc.left = cx + borderWidth / 2;
            rectSrc.right = width;
            rectSrc.top = 0;
            rectSrc.bottom = cy - borderWidth / 2;
            canvas.drawBitmap(bitmap, computeCropRect(bitmap, width, height), rectSrc, paint);

            bitmap = recycledContainers.get(2).getBitmap();
            rectSrc.left = 0;
            rectSrc.right = cx - borderWidth / 2;
            rectSrc.top = cy + borderWidth / 2;
            rectSrc.bottom = height;
            canvas.drawBitmap(bitmap, computeCropRect(bitmap, width, height), rectSrc, paint);

            bitmap = recycledContainers.get(3).getBitmap();
            rectSrc.left = cx + borderWidth / 2;
            rectSrc.right = width;
            rectSrc.top = cy + borderWidth / 2;
            rectSrc.bottom = height;
            canvas.drawBitmap(bitmap, computeCropRect(bitmap, width, height), rectSrc, paint);
        } else if (recycledContainers.size() == 3) {
            Bitmap bitmap = recycledContainers.get(0).getBitmap();
            rectSrc.left = width * 1f / 4;
            rectSrc.right = width - width * 1f / 4;
            rectSrc.top = 0;
            rectSrc.bottom = cy - borderWidth / 2;
            canvas.drawBitmap(bitmap, computeCropRect(bitmap, width, height), rectSrc, paint);

            bitmap = recycledContainers.get(1).getBitmap();
            rectSrc.left = 0;
            rectSrc.right = cx - borderWidth / 2;
            rectSrc.top = cy + borderWidth / 2;
            rectSrc.bottom = height;
            canvas.drawBitmap(bitmap, computeCropRect(bitmap, width, height), rectSrc, paint);

            bitmap = recycledContainers.get(2).getBitmap();
            rectSrc.left = cx + borderWidth / 2;
            rectSrc.right = width;
            rectSrc.top = cy + borderWidth / 2;
            rectSrc.bottom = height;
            canvas.drawBitmap(bitmap, computeCropRect(bitmap, width, height), rectSrc, paint);
        } else if (recycledContainers.size() == 2) {
            Bitmap bitmap = recycledContainers.get(0).getBitmap();
            rectSrc.left = 0;
            rectSrc.right = cx - borderWidth / 2;
            rectSrc.top = height / 4f;
            rectSrc.bottom = height - height / 4f;
            canvas.drawBitmap(bitmap, computeCropRect(bitmap, width, height), rectSrc, paint);

            bitmap = recycledContainers.get(1).getBitmap();
            rectSrc.left = cx + borderWidth / 2;
            rectSrc.right = width;
            rectSrc.top = height / 4f;
            rectSrc.bottom = height - height / 4f;
            canvas.drawBitmap(bitmap, computeCropRect(bitmap, width, height), rectSrc, paint);
        } else if (recycledContainers.size() == 1) {
            Bitmap bitmap = recycledContainers.get(0).getBitmap();
            rectSrc.left = width / 4f;
            rectSrc.right = width - width / 4f;
            rectSrc.top = height / 4f;
            rectSrc.bottom = height - height / 4f;
            canvas.drawBitmap(bitmap, computeCropRect(bitmap, width, height), rectSrc, paint);
        }
        // Only the circular form gets the thin grey outline.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#ebebeb"));
        paint.setStrokeWidth(GmacsUtils.dipToPixel(0.5f));
        if (!rectangular) {
            canvas.drawCircle(cx, cy, cy, paint);
        }
        return bmp;
    }
}

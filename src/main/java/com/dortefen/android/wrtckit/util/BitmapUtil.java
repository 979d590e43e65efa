/*
 * Makes avatar images: circleBitmap masks the centred square to a circle, and fastBlur shrinks the
 * image, runs boxBlur over the small pixel array twice, darkens it and scales it back to the
 * source size. Both return null for a null source and draw into new bitmaps.
 */
package com.dortefen.android.wrtckit.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * 头像处理：圆形裁剪、模糊背景
 */
public class BitmapUtil {

    /**
     * The centred square of the bitmap, cut to a circle.
     */
    public static Bitmap circleBitmap(Bitmap source) {
        if (source == null) {
            return null;
        }
        // Example: a 200×300 source gives size 200, left 0 and top 50, so rows 50 to 250 are kept.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // The circle must be drawn first: SRC_IN keeps the source only where the destination
        // already has pixels, so the image shows inside the circle and the rest stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (source.getWidth() - size) / 2;
        int top = (source.getHeight() - size) / 2;
        canvas.drawBitmap(source, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * A blurred, darkened copy for the call background: scaled down to an eighth, box-blurred
     * twice and scaled back.
     */
    public static Bitmap fastBlur(Bitmap source) {
        if (source == null) {
            return null;
        }
        // An 800×600 image is blurred at 100×75; the floor of 1 keeps an image under 8 pixels wide
        // or high from asking for a zero-size bitmap.
        int w = Math.max(1, source.getWidth() / 8);
        int h = Math.max(1, source.getHeight() / 8);
        // copy(..., true) makes the small bitmap mutable, so setPixels can write back into it.
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            pixels = boxBlur(pixels, w, h, 2);
        }
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Each channel is scaled to three fifths (200 becomes 120), and alpha is forced to
            // opaque.
            int r = ((p >> 16) & 0xff) * 3 / 5;
            int g = ((p >> 8) & 0xff) * 3 / 5;
            int b = (p & 0xff) * 3 / 5;
            pixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        small.setPixels(pixels, 0, w, 0, 0, w, h);
        return Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
    }

    /**
     * Averages each pixel with its in-bounds neighbours in a (2·radius+1)² window. At radius 2, an
     * inner pixel averages 25 values and a corner only 9; n is never 0, because the pixel itself
     * always counts. Alpha is dropped, so the output is opaque.
     */
    private static int[] boxBlur(int[] in, int w, int h, int radius) {
        int[] out = new int[in.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int dy = -radius; dy <= radius; dy++) {
                    int yy = y + dy;
                    if (yy < 0 || yy >= h) {
                        continue;
                    }
                    for (int dx = -radius; dx <= radius; dx++) {
                        int xx = x + dx;
                        if (xx < 0 || xx >= w) {
                            continue;
                        }
                        int p = in[yy * w + xx];
                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        b += p & 0xff;
                        n++;
                    }
                }
                out[y * w + x] = 0xff000000 | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
        return out;
    }
}

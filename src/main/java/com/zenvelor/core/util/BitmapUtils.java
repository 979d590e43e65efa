/*
 * Two static decoders that return a new Bitmap or null. makeFitBitmap subsamples JPEG bytes and
 * then rotates or mirrors them, while dataToBitmap converts NV21 pixels in software and then
 * scales and rotates them. Both bring degree into 0..359, and each recycles an intermediate bitmap
 * once a distinct new one replaces it.
 */
package com.zenvelor.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * 拍照与视频帧转位图。
 */
public class BitmapUtils {

    /**
     * 照片的长边上限，超过时按2的幂缩小解码。
     */
    private static final int MAX_PHOTO_SIDE = 1920;

    /**
     * 解码相机拍到的JPEG，按degree顺时针旋转，mirror为true时再左右翻转（前置摄像头预览是镜像的）。
     * 数据无法解码时返回null。
     */
    public static Bitmap makeFitBitmap(byte[] jpegData, int degree, boolean mirror) {
        if (jpegData == null || jpegData.length == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only pass reads the size without allocating pixels; for bytes it cannot
        // decode, the sizes stay negative, sample stays 1 and the real decode returns null.
        BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
        int sample = 1;
        int longSide = Math.max(options.outWidth, options.outHeight);
        // Doubles until the long side fits: a 4000-pixel side gives 4000, 2000 and then 1000, so
        // sample is 4. Integer division lets a 3841 side stop at 2, since 3841/2 is 1920.
        while (longSide / sample > MAX_PHOTO_SIDE) {
            sample *= 2;
        }
        // A fresh Options clears inJustDecodeBounds so the second pass decodes pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
        if (bitmap == null) {
            return null;
        }
        // Maps any int into 0..359: -90 becomes 270 and 450 becomes 90.
        degree = ((degree % 360) + 360) % 360;
        if (degree == 0 && !mirror) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        if (degree != 0) {
            matrix.postRotate(degree);
        }
        if (mirror) {
            // Scaling after the rotation flips the already rotated image left to right.
            matrix.postScale(-1, 1);
        }
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can return the source itself, and recycling it then would destroy the
        // result.
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * 把NV21帧（宽srcWidth、高srcHeight）转为位图，缩放到outWidth x outHeight后按degree顺时针旋转。
     * degree为90或270时结果的宽高互换。
     */
    public static Bitmap dataToBitmap(byte[] nv21, int srcWidth, int srcHeight, int degree,
                                      int outWidth, int outHeight) {
        // NV21 holds width*height luma bytes plus half as many interleaved chroma bytes, so
        // 640x480 needs 460800 bytes.
        if (nv21 == null || srcWidth <= 0 || srcHeight <= 0
                || nv21.length < srcWidth * srcHeight * 3 / 2) {
            return null;
        }
        int[] argb = new int[srcWidth * srcHeight];
        int frameSize = srcWidth * srcHeight;
        for (int y = 0; y < srcHeight; y++) {
            // Each chroma row serves two luma rows, so rows 2k and 2k+1 read the same row after
            // the luma plane.
            int uvRow = frameSize + (y >> 1) * srcWidth;
            for (int x = 0; x < srcWidth; x++) {
                int luma = nv21[y * srcWidth + x] & 0xff;
                // Clearing the low bit makes columns x and x+1 share one byte pair, which NV21
                // stores V first, then U.
                int uvIndex = uvRow + (x & ~1);
                int v = (nv21[uvIndex] & 0xff) - 128;
                int u = (nv21[uvIndex + 1] & 0xff) - 128;
                argb[y * srcWidth + x] = yuvToArgb(luma, u, v);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        // Scaling happens only when both targets are positive and at least one differs from the
        // source.
        if (outWidth > 0 && outHeight > 0 && (outWidth != srcWidth || outHeight != srcHeight)) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        degree = ((degree % 360) + 360) % 360;
        if (degree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        return bitmap;
    }

    /**
     * Fixed-point conversion with multipliers scaled by 1024, so each >>10 returns to the 0..255
     * range before clamping; y 235 with u and v 0 gives c 261048, and 261048>>10 is 254 in every
     * channel.
     */
    private static int yuvToArgb(int y, int u, int v) {
        // Luma at or below 16 gives c 0, which is black when chroma is neutral.
        int c = Math.max(0, y - 16) * 1192;
        int r = (c + 1634 * v) >> 10;
        int g = (c - 833 * v - 400 * u) >> 10;
        int b = (c + 2066 * u) >> 10;
        r = r < 0 ? 0 : (r > 255 ? 255 : r);
        g = g < 0 ? 0 : (g > 255 ? 255 : g);
        b = b < 0 ? 0 : (b > 255 ? 255 : b);
        // Alpha is always forced to opaque.
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }
}

/*
 * Shrinks an image file to fit a maximum width and height, fixes its EXIF rotation, and writes the
 * result as a new file in the app's image directory. compressImage first reads only the bounds. It
 * then either keeps the pixels as they are (small, very tall or very wide images) or decodes at
 * reduced size using calculateSampleSize plus density scaling. In both paths, getRotationMatrix
 * supplies a rotation for EXIF orientations 90, 180 and 270. When no new bitmap is produced, or
 * decoding or writing fails, the source path is returned.
 */
package com.dortefen.loginsdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    private static String TAG = "BitmapUtils";

    /**
     * 等比例压缩图片最大的宽度
     */
    public static final float MAX_LONG_SIDE = 1280;
    /**
     * 等比例压缩图片最大的高度
     */
    public static final float MAX_SHORT_SIDE = 960;

    /**
     *
     * @param filePath 源文件路径
     * @param compressPath 处理后的文件名
     * @param maxWidth 允许的最大宽度
     * @param maxHeight 允许的最大高度
     * @return 处理后文件的绝对路径，未处理时返回源文件路径
     */
    public static String compressImage(String filePath, String compressPath, float maxWidth, float maxHeight) {
        String path = filePath;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels. A file that
        // cannot be decoded leaves them at or below zero, and the method then returns the source
        // path.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int srcHeight = options.outHeight;
        int srcWidth = options.outWidth;
        if (srcWidth <= 0 || srcHeight <= 0) {
            return path;
        }
        // Aspect ratios of the source and of the limit box; comparing them decides whether width
        // or height is the binding limit.
        float scaleValue = (float) srcWidth / (float) srcHeight;
        float maxValue = maxWidth / maxHeight;

        Bitmap bitmap = null;
        // Skips resizing when the image fits, or when it exceeds twice the limit on one side while
        // staying under the limit on the other side. With limits 1280 by 960, a 1000x2500 image
        // takes this branch because 2500 > 1920 and 1000 < 1280.
        if (srcHeight <= maxHeight && srcWidth <= maxWidth || srcHeight > (maxHeight * 2) && srcWidth < maxWidth || srcHeight < maxHeight && srcWidth > (maxWidth * 2)) {
            //如果图片宽高都不超过最大宽高，或者是超长图、超宽图，不需要等比例压缩，只在需要时纠正方向
            Matrix matrix = getRotationMatrix(filePath);
            // A null matrix means no rotation is needed. bitmap then stays null, and the method
            // later returns the source path without writing a file.
            if (matrix != null) {
                options.inJustDecodeBounds = false;
                try {
                    bitmap = BitmapFactory.decodeFile(filePath, options);
                    if (bitmap == null) {
                        return path;
                    }
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    // Running out of memory while decoding or rotating falls back to returning the
                    // source path.
                    bitmap = null;
                }
            }
        } else {
            int width;
            int height;
            // Fits the image inside the box while keeping its aspect ratio. A 3000x4000 image
            // against 1280x960 has ratio 0.75 < 1.33, so height is fixed at 960 and width becomes
            // 960/4000*3000 = 720.
            if (scaleValue < maxValue) {
                width = (int) ((maxHeight / srcHeight) * srcWidth);
                height = (int) maxHeight;
            } else if (scaleValue > maxValue) {
                width = (int) maxWidth;
                height = (int) ((maxWidth / srcWidth) * srcHeight);
            } else {
                width = (int) maxWidth;
                height = (int) maxHeight;
            }

            // Power-of-two subsampling gets close to the target cheaply: for 3000x4000 down to
            // 720x960 it picks 4, which decodes to 750x1000.
            options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, width, height);
            if (width < options.outWidth) {
                // Density scaling finishes the resize. The decoder scales by
                // inTargetDensity/inDensity, here 2880/3000 = 0.96, which takes the 750-pixel-wide
                // subsampled image to exactly 720.
                options.inScaled = true;
                options.inDensity = options.outWidth;
                options.inTargetDensity = (options.inSampleSize * width);
            }
            options.inJustDecodeBounds = false;
            try {
                bitmap = BitmapFactory.decodeFile(filePath, options);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // A failed or out-of-memory decode leaves the source file in use.
            if (bitmap == null) {
                return path;
            }
            Matrix matrix = getRotationMatrix(filePath);
            if (matrix != null) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }

        if (bitmap == null){
            LOGGER.d(TAG, "不需要压缩，同时方向信息准确直接返回源路径");
            return filePath;
        }
        // Output goes to an "image" directory under LoginSetting.appContext, so that context must
        // be set first. compressPath is a file name inside that directory, and an existing file of
        // that name is overwritten.
        File file = FileUtils.getDirectory(LoginSetting.appContext, "image");
        if (file.exists() || file.mkdirs()) {
            File compress = new File(file, compressPath);
            BufferedOutputStream outputStream = null;
            try {
                outputStream = new BufferedOutputStream(
                        new FileOutputStream(compress));
                // Bitmaps with alpha are written as PNG so transparency survives; all others are
                // written as JPEG at quality 80.
                if (bitmap.hasAlpha()) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80,
                            outputStream);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80,
                            outputStream);
                }
                // The returned path switches to the new file only after compress runs without
                // throwing. If the stream cannot be opened, the source path is returned.
                path = compress.getAbsolutePath();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(outputStream);
            }
        }
        return path;
    }

    /**
     * Returns the largest power of two not above the smaller of the two shrink ratios, so the
     * decoded image stays at least as large as requested on both sides. Ratios of 4.17 and 4.17
     * give 4, and any ratio below 2 gives 1.
     */
    public static int calculateSampleSize(int width, int height, int reqWidth, int reqHeight) {
        double widthRatio = (double) width / (double) reqWidth;
        double heightRatio = (double) height / (double) reqHeight;
        double ratio = Math.min(widthRatio, heightRatio);
        int sampleSize = 1;
        while ((sampleSize * 2) <= ratio) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Returns a rotation only for EXIF orientations 90, 180 and 270. Normal, undefined and
     * mirrored orientations, and unreadable files, give null, which callers treat as no correction
     * needed.
     */
    private static Matrix getRotationMatrix(String filePath) {
        Matrix matrix = null;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientationCode = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            if (orientationCode == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix = new Matrix();
                matrix.postRotate(90);
            } else if (orientationCode == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix = new Matrix();
                matrix.postRotate(180);
            } else if (orientationCode == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix = new Matrix();
                matrix.postRotate(270);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return matrix;
    }


}

/*
 * Image and video-frame helpers. compressImage first reads only the bounds, then either keeps the
 * size or downsamples through findBestSampleSize plus density scaling. It applies EXIF rotation
 * from getExifRotateMatrix and writes the result to a cache file. The getVideoThumbnail overloads
 * all reach the four-argument version, which caches a JPEG of the first frame under
 * files/thumbnails. That version uses scaleToFill and transformAndCrop for 96x96 crops. Both
 * file-writing paths need UIKitEnvi.appContext to be set first.
 */
package com.android.gmacs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import com.common.gmacs.utils.CloseUtil;
import com.common.gmacs.utils.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * Only orientations 90, 180 and 270 produce a matrix. Mirrored orientations, missing tags and
     * unreadable files all give null, which callers treat as needing no rotation.
     */
    private static Matrix getExifRotateMatrix(String filePath) {
        Matrix result = null;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            int degree = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            if (degree == ExifInterface.ORIENTATION_ROTATE_90) {
                result = new Matrix();
                result.postRotate(90);
            } else if (degree == ExifInterface.ORIENTATION_ROTATE_180) {
                result = new Matrix();
                result.postRotate(180);
            } else if (degree == ExifInterface.ORIENTATION_ROTATE_270) {
                result = new Matrix();
                result.postRotate(270);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The short pair is the 3:4 target box, whose aspect is 0.75. The long values mark the extreme
     * tall or wide shapes that compressImage leaves unscaled.
     */
    private static final int PHOTO_SHORT_WIDTH = 960;
    private static final int PHOTO_SHORT_HEIGHT = 1280;
    private static final int PHOTO_LONG_WIDTH = 1920;
    private static final int PHOTO_LONG_HEIGHT = 2560;

    /**
     * A shared sentinel that getVideoThumbnail returns on failure and recognises by identity (==).
     * Changing the array a failed call returns would change every later failure result.
     */
    private static final String[] defaultThumbnailInfo = {"", "0", "0"};

    public static Bitmap base64ToBitmap(String base64Data) {
        // Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
        // returns null when the bytes are not an image.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }


    /**
     * 压缩图片
     * @return 压缩后的图片路径，失败时返回原路径
     */
    public static String compressImage(String src_path) {
        String new_path = src_path;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode allocates no pixels. On failure BitmapFactory leaves outWidth and
        // outHeight at -1, which the check below catches.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src_path, options);
        int height = options.outHeight;
        int width = options.outWidth;
        if (width <= 0 || height <= 0) {
            return src_path;
        }
        float size = width / (float) height;

        Bitmap compressImage = null;

        // Three shapes keep their original size: images that fit inside 960x1280, very tall narrow
        // ones (height > 2560, width < 960), and very wide short ones (width > 1920, height <
        // 1280). These are only re-encoded when EXIF requires a rotation. Otherwise compressImage
        // stays null and the source path is returned.
        if (height <= (float) PHOTO_SHORT_HEIGHT && width <= (float) PHOTO_SHORT_WIDTH
                || height > (float) PHOTO_LONG_HEIGHT && width < (float) PHOTO_SHORT_WIDTH
                || height < (float) PHOTO_SHORT_HEIGHT && width > (float) PHOTO_LONG_WIDTH) {
            Matrix matrix = BitmapUtil.getExifRotateMatrix(src_path);
            if (matrix != null) {
                options.inJustDecodeBounds = false;
                try {
                    compressImage = BitmapFactory.decodeFile(src_path, options);
                    if (compressImage == null) {
                        return src_path;
                    }
                    compressImage = Bitmap.createBitmap(compressImage, 0, 0, compressImage.getWidth(), compressImage.getHeight(), matrix, true);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        } else {
            float inputMaxWidth;
            float inputMaxHeight;
            // Images narrower than 3:4 are fitted to height 1280, and wider ones to width 960. For
            // example, 2000x4000 has aspect 0.5, giving inputMaxWidth 1280/4000*2000 = 640 and
            // inputMaxHeight 1280.
            if (size < 0.75f) {
                inputMaxWidth = (PHOTO_SHORT_HEIGHT / (float) height) * width;
                inputMaxHeight = PHOTO_SHORT_HEIGHT;
            } else if (size > 0.75f) {
                inputMaxWidth = PHOTO_SHORT_WIDTH;
                inputMaxHeight = (PHOTO_SHORT_WIDTH / (float) width) * height;
            } else {
                inputMaxWidth = PHOTO_SHORT_WIDTH;
                inputMaxHeight = PHOTO_SHORT_HEIGHT;
            }
            // Continuing the example, findBestSampleSize(2000, 4000, 640, 1280) sees a ratio of
            // 3.125 and returns 2. Then inDensity 2000 and inTargetDensity 640*2 = 1280 scale the
            // 1000x2000 subsampled image by 0.64, giving exactly 640x1280.
            options.inSampleSize = BitmapUtil.findBestSampleSize(options.outWidth, options.outHeight, (int) inputMaxWidth, (int) inputMaxHeight);
            // Density scaling is set only when the target width is below the original; otherwise
            // only inSampleSize reduces the image.
            if (inputMaxWidth < options.outWidth) {
                options.inScaled = true;
                options.inDensity = options.outWidth;
                options.inTargetDensity = (int) inputMaxWidth * options.inSampleSize;
            }
            options.inJustDecodeBounds = false;
            try {
                compressImage = BitmapFactory.decodeFile(src_path, options);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            if (compressImage == null) {
                return src_path;
            }
            // Rotation runs after scaling, so the target box applies to the unrotated pixels. A
            // 90-degree EXIF tag turns the 640x1280 result into 1280x640.
            Matrix matrix = BitmapUtil.getExifRotateMatrix(src_path);
            if (matrix != null) {
                compressImage = Bitmap.createBitmap(compressImage, 0, 0, compressImage.getWidth(), compressImage.getHeight(), matrix, true);
            }
        }

        if (compressImage == null) {
            return src_path;
        }
        // If the cache directory cannot be created or the file cannot be opened, new_path is still
        // src_path, so the caller gets the original image back.
        File parentFile = FileUtil.getCacheDir(UIKitEnvi.appContext, "WChat/image");
        if (parentFile.exists() || parentFile.mkdirs()) {
            File minImageFile = new File(parentFile, FileUtil.generateFileName());
            FileOutputStream fOut = null;
            BufferedOutputStream bos = null;
            try {
                fOut = new FileOutputStream(minImageFile);
                bos = new BufferedOutputStream(fOut);

                // Bitmaps with alpha are written as PNG, where the quality value has no effect;
                // all others are written as JPEG at quality 80.
                compressImage.compress(compressImage.hasAlpha() ? Bitmap.CompressFormat.PNG
                                : Bitmap.CompressFormat.JPEG, 80, bos);

                new_path = minImageFile.getAbsolutePath();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                CloseUtil.closeQuietly(bos);
            }
        }
        return new_path;
    }

    /**
     * 找到合适的降率，这样加载bitmap的时候会减少内存使用
     * @param rawWidth 图片宽度
     * @param rawHeight 图片高度
     * @param maxWidth 期望宽度
     * @param maxHeight 期望高度
     * @return 不超过缩放比例的最大的2的幂
     */
    public static int findBestSampleSize(int rawWidth, int rawHeight, int maxWidth, int maxHeight) {
        // The smaller of the two ratios is used, and the result is the largest power of two not
        // above it. For example, 4000x3000 into 1000x1000 gives min(4, 3) = 3, so 2. Any ratio
        // below 2 gives 1. maxWidth and maxHeight must be positive.
        double ratio = Math.min(rawWidth / (double) maxWidth, rawHeight / (double) maxHeight);
        float n = 1.0f;
        while (n * 2 <= ratio) {
            n *= 2;
        }

        return (int) n;
    }

    /**
     * 获取图片宽高
     * @return { width,height }
     */
    public static int[] imageSize(String srcPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // An unreadable file leaves both values at -1.
        BitmapFactory.decodeFile(srcPath, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * 获取视频缩略图
     * @return { thumbnailPath,width,height }
     */
    public static String[] getVideoThumbnail(String srcPath) {
        // 2 matches neither MINI_KIND nor MICRO_KIND, so the first frame is stored unscaled.
        return getVideoThumbnail(srcPath, 2);
    }

    /**
     * 获取视频指定类型的缩略图
     * @param targetKind  缩略图类型，MINI_KIND时长边不超过512，MICRO_KIND时裁剪为96x96
     * @return { thumbnailPath,width,height }
     */
    public static String[] getVideoThumbnail(String srcPath, int targetKind) {
        // Passing 0 for width and height forces the path that takes the first frame at full size.
        return getVideoThumbnail(srcPath, targetKind,0,0);
    }

    /**
     * 获取视频指定类型的缩略图
     * @param targetKind  缩略图类型，MINI_KIND时长边不超过512，MICRO_KIND时裁剪为96x96（用于API 27以下，或未给出宽高时）
     * @param width  目标宽度（API 27及以上）
     * @param height  目标高度（API 27及以上）
     * @return { thumbnailPath,width,height }
     */
    public static String[] getVideoThumbnail(String srcPath, int targetKind, int width, int height) {
        MediaMetadataRetriever retriever = null;
        Bitmap frameAtTime = null;
        String[] thumbnailInfo = defaultThumbnailInfo;
        FileOutputStream outputStream = null;
        File outFile = null;
        try {
            // Thumbnails are cached in app-private storage under a name derived from the MD5 of
            // the source path only.
            File file = new File(UIKitEnvi.appContext.getFilesDir().getAbsolutePath() +"/thumbnails/");
            if (file.exists() || file.mkdirs()) {
                String filePath = file.getAbsolutePath() + '/' + StringUtil.MD5(srcPath) + ".jpg";
                File minImageFile = new File(filePath);
                // A cache hit returns the stored file's dimensions without decoding pixels, and
                // ignores targetKind and the requested size.
                if (minImageFile.exists()) {        // 已经有缓存
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, options);
                    return new String[]{filePath, String.valueOf(options.outWidth), String.valueOf(options.outHeight)};
                }
                outFile = minImageFile;
                // The output file is created before the retriever opens the source. If anything
                // later throws, thumbnailInfo is still the sentinel and the finally block deletes
                // this partial file.
                outputStream = new FileOutputStream(minImageFile);
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(srcPath);
                // getScaledFrameAtTime exists only from API 27, so older devices, and calls without
                // a target size, take the first frame at full size and scale it here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 || width <= 0 || height <= 0) {
                    frameAtTime = retriever.getFrameAtTime(0);

                    if (targetKind == MediaStore.Video.Thumbnails.MINI_KIND) {
                        int width_org = frameAtTime.getWidth();
                        int height_org = frameAtTime.getHeight();
                        int max_side_org = Math.max(width_org, height_org);
                        // For MINI_KIND the longer side is capped at 512. For example, 1920x1080
                        // gives a rate of 512/1920, about 0.267, and a result of 512x288.
                        if (max_side_org > 512) {
                            float rate = 512.0f/max_side_org;
                            frameAtTime = Bitmap.createScaledBitmap(frameAtTime, Math.round(rate * width_org),
                                    Math.round(rate * height_org), true);
                        }
                    } else if ( targetKind == MediaStore.Video.Thumbnails.MICRO_KIND) {
                        // For MICRO_KIND the frame is scaled and cropped to 96x96, and the full
                        // frame is recycled along the way.
                        frameAtTime = scaleToFill(frameAtTime, 96, 96, TransformUtils.OPTIONS_RECYCLE_INPUT);
                    }
                } else {
                    // OPTION_CLOSEST_SYNC takes the nearest sync frame, and the retriever fits the
                    // frame within width x height while keeping its aspect ratio.
                    frameAtTime = retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height);
                }
                // 缩略图压缩处理
                frameAtTime.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                // The dimensions are read from the bitmap actually written, so they reflect any
                // scaling above. They are recorded before the finally block recycles it.
                thumbnailInfo = new String[]{filePath, String.valueOf(frameAtTime.getWidth()), String.valueOf(frameAtTime.getHeight())};
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Exceptions from release are swallowed so that the bitmap, the stream and the partial
            // file are still cleaned up.
            try {
                if (retriever != null) {
                    retriever.release();
                }
            } catch (RuntimeException | java.io.IOException ex) {
            }

            if (frameAtTime != null) {
                frameAtTime.recycle();
            }
            CloseUtil.closeQuietly(outputStream);
            // The identity comparison with the shared sentinel is what marks failure. On failure,
            // a file that was opened but never completed is removed.
            if (thumbnailInfo == defaultThumbnailInfo && outFile != null) {
                outFile.delete();
            }
        }

        return thumbnailInfo;
    }

    /**
     * The scale makes the shorter side match the target: portrait frames use the width ratio, and
     * landscape or square frames use the height ratio. OPTIONS_SCALE_UP is always added, so
     * transformAndCrop takes its scale-and-crop path.
     */
    private static Bitmap scaleToFill(Bitmap b, int width, int height, int options) {
        float dw = width;
        float dh = height;
        float sx, sy;
        if (b.getWidth() < b.getHeight()) {
            sx = dw / b.getWidth();
            sy = sx;
        } else {
            sy = dh / b.getHeight();
            sx = sy;
        }

        Matrix m = new Matrix();
        m.setScale(sx, sy);
        return transformAndCrop(m, b, width, height, options | TransformUtils.OPTIONS_SCALE_UP);
    }

    /**
     * Produces a targetWidth x targetHeight bitmap in one of two ways. It either pads or crops the
     * source unscaled onto a new canvas, or scales it so it covers the target and then cuts out
     * the centre.
     */
    private static Bitmap transformAndCrop(Matrix m, Bitmap b, int targetWidth,
                                           int targetHeight, int options) {

        boolean scaleUp = (options & TransformUtils.OPTIONS_SCALE_UP) != 0;
        boolean recycle = (options & TransformUtils.OPTIONS_RECYCLE_INPUT) != 0;

        int deltaX = b.getWidth() - targetWidth;
        int deltaY = b.getHeight() - targetHeight;
        // This branch scales nothing. For example, 50x200 into 96x96 takes the source rect (0, 52,
        // 50, 148) and draws it at dst (23, 0, 73, 96), leaving transparent margins at the sides.
        if (!scaleUp && (deltaX < 0 || deltaY < 0)) {
            Bitmap b2 = Bitmap.createBitmap(targetWidth, targetHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b2);

            int deltaXHalf = Math.max(0, deltaX / 2);
            int deltaYHalf = Math.max(0, deltaY / 2);
            Rect src = new Rect(
                    deltaXHalf,
                    deltaYHalf,
                    deltaXHalf + Math.min(targetWidth, b.getWidth()),
                    deltaYHalf + Math.min(targetHeight, b.getHeight()));
            int dstX = (targetWidth - src.width()) / 2;
            int dstY = (targetHeight - src.height()) / 2;
            Rect dst = new Rect(
                    dstX,
                    dstY,
                    targetWidth - dstX,
                    targetHeight - dstY);
            c.drawBitmap(b, src, dst, null);
            if (recycle) {
                b.recycle();
            }
            // Detaching the canvas drops its reference to b2 before b2 is returned.
            c.setBitmap(null);
            return b2;
        }

        float bitmapWidthF = b.getWidth();
        float bitmapHeightF = b.getHeight();
        float bitmapAspect = bitmapWidthF / bitmapHeightF;
        float viewAspect = (float) targetWidth / targetHeight;
        float MAX_SCALE_AMOUNT = 0.9f;

        // A source wider than the target is scaled to the target height, and otherwise to the
        // target width, so the other side overflows and is cropped. Scales in [0.9, 1.0] are
        // skipped, and the crop alone trims the small excess. For example, 1920x1080 into 96x96
        // uses a scale of 96/1080 and yields about 171x96.
        if (bitmapAspect > viewAspect) {
            float scale = targetHeight / bitmapHeightF;
            if (scale < MAX_SCALE_AMOUNT || scale > 1.0f) {
                m.setScale(scale, scale);
            } else {
                m = null;
            }
        } else {
            float scale = targetWidth / bitmapWidthF;
            if (scale < MAX_SCALE_AMOUNT || scale > 1.0f) {
                m.setScale(scale, scale);
            } else {
                m = null;
            }
        }
        Bitmap b2 = b;
        if (m != null) {
            b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m,
                    true);
        }
        // The input is recycled only when a separate scaled copy exists; otherwise b2 is still the
        // input and is needed for the crop.
        if (recycle && b2 != b) {
            b.recycle();
        }
        // Crop the bitmap from the center
        int dx = Math.max(0, b2.getWidth() - targetWidth);
        int dy = Math.max(0, b2.getHeight() - targetHeight);
        // The offsets centre the crop. In the example above, dx is about 75, so the crop starts
        // near x 37.
        Bitmap b3 = Bitmap.createBitmap(b2, dx / 2, dy / 2, targetWidth, targetHeight);

        // Recycle the intermediate bitmap unless it is an input that must be kept.
        if (b3 != b2 && (recycle || b2 != b)) {
            b2.recycle();
        }
        return b3;
    }

    private static class TransformUtils {

        /**
         * Scale the source even if it is smaller than the target.
         */
        public static final int OPTIONS_SCALE_UP = 0x1;

        /**
         * Recycles the source bitmap if the transformation returns a new image.
         */
        public static final int OPTIONS_RECYCLE_INPUT = 0x1 << 1;
    }
}

/*
 * Static helpers for reading the device media store and for sizing images and image URLs. No state
 * is shared between the methods. The two query methods close their cursor before returning.
 */
package com.android.gmacs.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.common.gmacs.utils.GLog;

import java.util.ArrayList;
import java.util.List;

public class ImageUtil {

    /**
     * Returns file paths of images and videos, most recently modified first, limited to count
     * rows.
     */
    public static List<String> getAlbumPhotos(Context context, int count) {
        Uri mImageUri = MediaStore.Files.getContentUri("external");
        List<String> imgPaths = new ArrayList<>();

        //只查询图片和视频
        String[] columns = {MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.DATE_TAKEN,
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.DURATION};

        // Keeps JPEG, PNG and GIF images and MP4 and 3GPP videos, and drops files or folders whose
        // names start with a dot and folders named cache.
        String selection = "(" + MediaStore.Files.FileColumns.MIME_TYPE + " IN ('image/jpeg','image/png','image/gif') OR "
                + MediaStore.Files.FileColumns.MIME_TYPE + " IN ('video/mp4','video/3gpp')) AND "
                + MediaStore.Files.FileColumns.DISPLAY_NAME + " NOT LIKE '.%' AND "
                + MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME + " != 'cache' AND "
                + MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME + " NOT LIKE '.%'"; //隐藏文件

        String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC, "
                + MediaStore.Files.FileColumns.DATE_ADDED + " DESC"; //根据时间排序

        Cursor cursor = context.getContentResolver().query(mImageUri, columns, selection, null, sortOrder);
        GLog.d("getLatestPhoto", "cursor = " + (cursor != null ? cursor.getCount() : 0));

        String path;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int idxData = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                path = cursor.getString(idxData);
                imgPaths.add(path);
                // Stops only when count is below the row count: with count 10 and 50 rows the loop
                // breaks after the tenth path; a count at or above the row count, or zero or less,
                // returns every row.
                if (count < cursor.getCount() && count == cursor.getPosition() + 1) {
                    break;
                }
            }
        }

        GLog.d("getLatestPhoto", "imgPaths = " + imgPaths.size());

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return imgPaths;
    }

    /**
     * Returns {w, h, w, h}; with maxWidth 0 the size is just truncated, otherwise height keeps the
     * ratio, e.g. 400x300 with maxWidth 200 gives 200x150.
     */
    public static int[] getFixedSize(float width, float height, int maxWidth) {
        int[] bitmapSize = new int[4];
        if (maxWidth == 0) {
            bitmapSize[2] = bitmapSize[0] = (int) width;
            bitmapSize[3] = bitmapSize[1] = (int) height;
        } else {
            bitmapSize[2] = bitmapSize[0] = maxWidth;
            int mv_h = (int) (height * (maxWidth / width));
            bitmapSize[3] = bitmapSize[1] = mv_h;
        }
        return bitmapSize;
    }

    /**
     * Returns the most recently modified image's modification time and path, or null when the
     * query yields no rows or no cursor.
     */
    public static Pair<Long, String> getLatestPhoto(Context context) {
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED};
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");

        Pair<Long, String> pair = null;
        if (cursor != null && cursor.moveToFirst()) {
            pair = Pair.create(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)), cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return pair;
    }

    /**
     * Fits a size into the max box or raises it to the min box by its longer side; the other side
     * is then clamped, so the aspect ratio is not always kept.
     */
    public static int[] getScaleSize(float width, float height, int maxWidth, int maxHeight, int minWidth, int minHeight) {
        if (width > 0 && height > 0) {
            // Too large: 800x400 with max 400x400 and min 100x100 becomes 400x200.
            if (width > maxWidth || height > maxHeight) {
                if (width > height) {
                    height = height / width * maxWidth;
                    if (height < minHeight) {
                        height = minHeight;
                    }
                    width = maxWidth;
                } else {
                    width = width / height * maxHeight;
                    if (width < minWidth) {
                        width = minWidth;
                    }
                    height = maxHeight;
                }
            } else if (width <= minWidth || height <= minHeight) {
                if (width > height) {
                    width = width / height * minHeight;
                    if (width > maxWidth) {
                        width = maxWidth;
                    }
                    height = minHeight;
                } else {
                    height = height / width * minWidth;
                    if (height > maxHeight) {
                        height = maxHeight;
                    }
                    width = minWidth;
                }
            }
            return new int[]{(int) width, (int) height};
        } else {
            // A zero or negative dimension yields the max box.
            return new int[]{maxWidth, maxHeight};
        }
    }

    /**
     * Appends h and w query parameters; null or empty input gives an empty string.
     */
    public static String makeUpUrl(String url, int h, int w) {

        if (TextUtils.isEmpty(url))
            return "";

        int sepIndex = url.lastIndexOf('/');
        int questionMarkIndex = url.lastIndexOf('?');

        // A '?' after the last '/' means a query already exists, so "&" is used: "/a.jpg?v=1"
        // becomes "/a.jpg?v=1&h=2&w=3", "/a.jpg" becomes "/a.jpg?h=2&w=3".
        return sepIndex < questionMarkIndex ? url + "&h=" + h + "&w=" + w : url + "?h=" + h + "&w=" + w;
    }
}

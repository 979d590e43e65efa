/*
 * Queries the MediaStore files table once for supported pictures and videos, newest first. Every
 * row goes into an all-media folder and into one folder per bucket name, with folders in
 * first-seen order. A video is marked by a leading '#' on its path; retouchUrls later recognises
 * that mark and turns each video into a string carrying a generated cover picture and its size.
 * currentDirectory is static state shared by the album screens: one screen sets the folder being
 * browsed and another reads it, until clearCurrentDirectory drops it.
 */
package com.android.gmacs.photo;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.android.gmacs.utils.ExecutorUtil;
import com.android.gmacs.utils.FileUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.common.gmacs.utils.CloseUtil;
import com.common.gmacs.utils.GLog;
import com.common.gmacs.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's pictures and videos, grouped in folders (the first one holds all of them), and the
 * folder the album screens show now.
 */
public class GmacsMediaProvider {

    private static final String TAG = "GmacsMediaProvider";
    /**
     * Name of the folder that holds every scanned item; it comes first whenever scanLocalMedia
     * returns anything.
     */
    public static final String ALL_MEDIA = "图片和视频";

    public static class MediaDirectory {
        public String directoryName;
        public String coverPath;
        /**
         * The same MediaDataModel object sits in the all folder and in its bucket folder, so a
         * change to one entry shows in both lists.
         */
        public ArrayList<MediaDataModel> mediaList = new ArrayList<>();

        public MediaDirectory(String directoryName) {
            this.directoryName = directoryName;
        }

        public ArrayList<MediaDataModel> getMediaList() {
            return mediaList;
        }
    }

    public interface OnDoneRetouchListener {
        void done(ArrayList<String> orgPaths);
    }

    /**
     * Static, so it outlives any one screen and keeps the whole folder alive until
     * clearCurrentDirectory is called.
     */
    private static MediaDirectory currentDirectory;

    public static MediaDirectory getCurrentDirentory() {
        return currentDirectory;
    }

    public static void setCurrentDirectory(MediaDirectory directory) {
        currentDirectory = directory;
    }

    public static void clearCurrentDirectory() {
        currentDirectory = null;
    }

    /**
     * Reads the media store (jpeg, png, gif, mp4, 3gp; hidden files and the cache folder left
     * out), newest first. Runs on a background thread.
     */
    public static ArrayList<MediaDirectory> scanLocalMedia(ContentResolver resolver) {
        ArrayList<MediaDirectory> directories = new ArrayList<>();
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] columns = {MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DURATION};
        // Besides hidden file names, whole buckets whose name starts with a dot are dropped as
        // well.
        String selection = "(" + MediaStore.Files.FileColumns.MIME_TYPE + " IN ('image/jpeg','image/png','image/gif') OR "
                + MediaStore.Files.FileColumns.MIME_TYPE + " IN ('video/mp4','video/3gpp')) AND "
                + MediaStore.Files.FileColumns.DISPLAY_NAME + " NOT LIKE '.%' AND "
                + MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME + " != 'cache' AND "
                + MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME + " NOT LIKE '.%'";
        // Newest first is what makes mediaList.get(0) each folder's newest item, which is used as
        // its cover below.
        String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";
        Cursor cursor = null;
        MediaDirectory all = new MediaDirectory(ALL_MEDIA);
        Map<String, MediaDirectory> buckets = new LinkedHashMap<>();
        try {
            cursor = resolver.query(uri, columns, selection, null, sortOrder);
            // query may return null; the loop then never runs and the result is an empty list.
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                String mime = cursor.getString(1);
                String bucket = cursor.getString(2);
                long modified = cursor.getLong(3);
                boolean video = mime != null && mime.startsWith("video");
                // DURATION is in milliseconds and integer division truncates, so 59999 ms becomes
                // 59 seconds; pictures get 0.
                int seconds = video ? (int) (cursor.getLong(4) / 1000) : 0;
                // The '#' prefix is the only video marker downstream: MediaDataModel.isVideo and
                // retouchUrls both test for it.
                MediaDataModel model = new MediaDataModel(video ? "#" + path : path, seconds, modified);
                all.mediaList.add(model);
                // Rows without a bucket name share one folder under a fixed name.
                String name = TextUtils.isEmpty(bucket) ? "其他" : bucket;
                MediaDirectory directory = buckets.get(name);
                if (directory == null) {
                    directory = new MediaDirectory(name);
                    buckets.put(name, directory);
                }
                directory.mediaList.add(model);
            }
        } catch (Exception e) {
            GLog.e(TAG, "scan: " + e);
        } finally {
            CloseUtil.closeQuietly(cursor);
        }
        // With no media an empty list is returned, not one holding an empty all folder. Every
        // folder added here has at least one item, so get(0) below always finds an element.
        if (!all.mediaList.isEmpty()) {
            directories.add(all);
            directories.addAll(buckets.values());
            for (MediaDirectory directory : directories) {
                directory.coverPath = directory.mediaList.get(0).path;
            }
        }
        return directories;
    }

    /**
     * Turns picked paths into the form the chat sends: pictures stay as they are, a video ("#"
     * path) becomes "#video$thumbnail$cover@thumbnail_w@width%thumbnail_h%height" with a cover
     * picture taken from the video. The listener is called on a background thread.
     */
    public static void retouchUrls(List<String> paths, final OnDoneRetouchListener listener) {
        // Copied before the hand-off, so later changes to the caller's list do not affect the
        // background pass.
        final ArrayList<String> input = new ArrayList<>(paths);
        ExecutorUtil.getIOExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> result = new ArrayList<>();
                for (String path : input) {
                    // Order is kept, and the result has as many entries as the input. For example,
                    // ['/a.jpg', '#/b.mp4'] becomes ['/a.jpg',
                    // '#/b.mp4$thumbnail$cover@thumbnail_w@W%thumbnail_h%H'].
                    result.add(path.startsWith("#") ? retouchVideo(path.substring(1)) : path);
                }
                if (listener != null) {
                    listener.done(result);
                }
            }
        });
    }

    static String retouchVideo(String videoPath) {
        int width = 0;
        int height = 0;
        String coverPath = "";
        // If no frame can be read this returns null. A string is still produced, with an empty
        // cover path and 0 for both width and height.
        Bitmap cover = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (cover != null) {
            width = cover.getWidth();
            height = cover.getHeight();
            File dir = FileUtil.getCacheDir(UIKitEnvi.appContext, "WChat/thumbnail");
            dir.mkdirs();
            // Named by the MD5 of the video path, so the same video always writes to, and
            // overwrites, one cover file.
            File file = new File(dir, StringUtil.MD5(videoPath) + ".jpg");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // coverPath is set only after compress returns, so if opening or writing throws,
                // it stays empty.
                cover.compress(Bitmap.CompressFormat.JPEG, 85, out);
                coverPath = file.getAbsolutePath();
            } catch (Exception e) {
                GLog.e(TAG, "cover: " + e);
            } finally {
                CloseUtil.closeQuietly(out);
            }
        }
        // For example, '/v.mp4' with a 512x384 cover saved as /c/x.jpg gives
        // '#/v.mp4$thumbnail$/c/x.jpg@thumbnail_w@512%thumbnail_h%384'.
        return "#" + videoPath + "$thumbnail$" + coverPath + "@thumbnail_w@" + width + "%thumbnail_h%" + height;
    }
}

/*
 * Helpers for recording output. They build time-stamped folder names for sessions, choose an app
 * storage directory with fallbacks, and delete files either directly, recursively or on a shared
 * thread pool.
 */
package com.zenvelor.core.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zenvelor.core.other.ThreadPoolHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoFileUtil {

    private static final String TAG = "VideoFileUtil";

    public static String generateRecordingSessionName(String recordingSaveDirectory, int sessionNum) {
        // An empty or null directory gives "" and creates no folder.
        if (TextUtils.isEmpty(recordingSaveDirectory)) {
            return "";
        }
        // Gives names such as VID_yyyyMMdd_HHmmssSSS_session_3. The result of mkdirs is only
        // logged, so the name is returned even when the folder was not created.
        String resultName = createName(System.currentTimeMillis()) + "_session_" + sessionNum;
        LogUtils.d(TAG, "Recording session started in folder " + resultName + " " +
                (new File(recordingSaveDirectory,resultName)).mkdirs());
        return resultName;
    }

    public static String createName(long dateTaken) {
        Date date = new Date(dateTaken);
        // Uses the default locale and time zone; 'VID' is a quoted literal.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "'VID'_yyyyMMdd_HHmmssSSS");
        return dateFormat.format(date);
    }

    /**
     * 获取文件存储目录
     * 优先获取 context.getExternalFilesDir(null)
     * 如果失败获取 context.getExternalCacheDir()
     * 最后还是不行，直接使用sdcard 下的 appdata 目录
     */
    public static File getExternalFilesDir(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            //这里再次尝试获取cache dir
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir == null) {
                if (VideoFileUtil.sdCardValid()) {
                    externalFilesDir = new File(Environment.getExternalStorageDirectory(), "appdata");
                    if (!externalFilesDir.exists()) {
                        externalFilesDir.mkdirs();
                    }
                }
            } else {
                externalFilesDir = externalCacheDir;
            }
        }
        // Still null when both app directories are null and sdCardValid is false. The appdata path
        // is returned even if mkdirs fails.
        return externalFilesDir;
    }

    /**
     * 判断sd卡是否可用
     */
    public static boolean sdCardValid() {
        // True when external storage is mounted, or when it is built in rather than removable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable();
    }

    /**
     * 删除文件
     */
    public static boolean deleteFile(String fileAbsPath) {
        boolean deleteFlag = false;
        // Returns false for an empty or null path, a missing file or a failed delete.
        if (TextUtils.isEmpty(fileAbsPath) == false) {
            File file = new File(fileAbsPath);
            if (file.exists()) {
                deleteFlag = file.delete();
            }
        }
        return deleteFlag;
    }

    /**
     * 删除目录下的文件
     * 注意：这个方法不考虑软/硬件链接的情况
     */
    public static boolean deleteDir(File dir) {
        // Deletes depth first and stops at the first failure, which can leave part of the tree
        // removed. A plain file is deleted directly.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * 异步删除文件
     *
     * @param fileAbsPath 完整的文件路径
     */
    public static void cleanupFileAsync(String fileAbsPath) {
        // Returns at once; the outcome is only logged, and only on success.
        ThreadPoolHelper.getThreadPool().execute(new CleanupFileRunnable(fileAbsPath));
    }

    private static class CleanupFileRunnable implements Runnable {

        private String mFileAbsPath;

        public CleanupFileRunnable(String path) {
            mFileAbsPath = path;
        }

        @Override
        public void run() {
            if (mFileAbsPath != null) {
                // File.delete fails on a non-empty directory, and a failure is not reported.
                boolean success = (new File(mFileAbsPath)).delete();
                if (success) {
                    Log.v(TAG, "file deleted: " + mFileAbsPath);
                }
            }
        }
    }
}

/*
 * Resolves cache and files directories, preferring app-specific external storage when it is
 * mounted and falling back to internal storage. It also offers file helpers: zipping a file or
 * directory tree, human-readable sizes, MIME lookup by extension, content and file Uri to path
 * conversion, random hidden names and byte copying. Zipping runs compressFiles, which creates the
 * archive and closes the stream in its finally block, through the recursive addToZip. Uri
 * conversion dispatches on scheme and authority and reads the media data column through
 * getDataColumn. All methods are static and keep no state.
 */
package com.android.gmacs.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.common.gmacs.utils.CloseUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileUtil {

    /**
     * 获取缓存目录
     *
     * @param context 上下文
     * @param type    文件夹类型 如果为空则返回缓存根目录
     * @return 返回文件目录
     */
    public static File getCacheDir(Context context, String type) {
        // External cache is used only when storage is mounted and the directory is non-null, since
        // getExternalCacheDir can return null even when storage is mounted.
        if (sdcardAvailable()) {
            File file = context.getExternalCacheDir();
            if (file != null) {
                // An empty type yields the cache root itself.
                return new File(file, type);
            }
        }
        return new File(context.getCacheDir(), type);
    }

    /**
     * Makes the same choice as getCacheDir but builds a string with an explicit slash, so an empty
     * type leaves a trailing slash on the cache root path.
     */
    public static String getCachePath(Context context, String type) {
        if (sdcardAvailable()) {
            File file = context.getExternalCacheDir();
            if (file != null) {
                return file.getAbsolutePath() + "/" + type;
            }
        }
        return context.getCacheDir().getAbsolutePath() + "/" + type;
    }

    /**
     * 获取文件目录
     *
     * @param context 上下文
     * @param type    文件夹类型 如果为空则返回文件根目录
     * @return 返回文件目录
     */
    public static File getFileDir(Context context, String type) {
        if (sdcardAvailable()) {
            // Passing null asks for the root of the app's external files area rather than a typed
            // subfolder.
            File file = context.getExternalFilesDir(null);
            if (file != null) {
                return new File(file, type);
            }
        }
        return new File(context.getFilesDir().getAbsolutePath(), type);
    }

    /**
     * 获取文件目录路径
     *
     * @param context 上下文
     * @param type    文件夹类型 如果为空则返回文件根目录
     * @return 返回文件目录路径
     */
    public static String getFilePath(Context context, String type) {
        if (sdcardAvailable()) {
            File file = context.getExternalFilesDir(null);
            if (file != null) {
                return file.getAbsolutePath() + "/" + type;
            }
        }
        return context.getFilesDir().getAbsolutePath() + "/" + type;
    }

    /**
     * 检测sdcard是否可用
     *
     * @return true为可用，否则为不可用
     */
    public static boolean sdcardAvailable() {
        // Any exception from the state query counts as unavailable, so the directory helpers above
        // fall back to internal storage.
        try {
            String status = Environment.getExternalStorageState();
            return status.equals(Environment.MEDIA_MOUNTED);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * zip压缩文件
     *
     * @param srcPathName 扫描的原始目录
     */
    public static File compressFiles(File srcPathName, File dir) {
        ZipOutputStream out = null;
        try {
            // Returns null before creating anything if either argument is null, or if the output
            // directory is missing and cannot be created.
            if (srcPathName == null || dir == null || (!dir.exists() && !dir.mkdirs())) {
                return null;
            }
            // The archive is named after the source, e.g. source /a/logs and dir /b give
            // /b/logs.zip, truncating any existing file of that name.
            File file = new File(dir, srcPathName.getName() + ".zip");
            out = new ZipOutputStream(new FileOutputStream(file));
            // The source's parent is the base removed from entry names, so entry names start with
            // the source's own name.
            addToZip(srcPathName, srcPathName.getParent(), out);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing writes the zip's trailing directory, so the returned file is complete only
            // after this runs, which happens before the caller receives it.
            CloseUtil.close(out);
        }
        return null;
    }

    /**
     * Walks the tree depth-first and adds one entry per regular file. Directories add no entries
     * of their own, so empty directories do not appear in the archive, and paths that do not exist
     * are skipped.
     */
    private static void addToZip(File srcFile, String basePath, ZipOutputStream out) throws IOException {
        if (srcFile.exists()) {
            if (srcFile.isDirectory()) {
                File[] files = srcFile.listFiles();
                for (File file : files) {
                    addToZip(file, basePath, out);
                }
            } else {
                FileInputStream fis = new FileInputStream(srcFile);
                byte[] buffer = new byte[4096];
                int length = 0;

                // Example: base /a and file /a/logs/x.txt give the entry name /logs/x.txt.
                out.putNextEntry(new ZipEntry(srcFile.getPath().replaceFirst(basePath, "")));

                try {
                    // Copies in 4 KB chunks until read returns -1 at end of file.
                    while ((length = fis.read(buffer)) > -1) {
                        out.write(buffer, 0, length);
                    }
                    out.closeEntry();
                    out.flush();
                } finally {
                    // The input file is closed even when writing fails, and the exception then
                    // propagates to compressFiles, which returns null.
                    CloseUtil.close(fis);
                }
            }
        }
    }

    /**
     * 格式化文件大小
     */
    public static String formatFileSize(long fileLength) {
        // Uses binary units. Exact multiples of a GB or MB print as whole numbers, other GB and MB
        // values print two decimals, KB values are truncated, and negatives print as 0B.
        String result;
        DecimalFormat df = new DecimalFormat("#.00");
        if (fileLength >= 1024 * 1024 * 1024) {
            if (fileLength % (1024 * 1024 * 1024) == 0) {
                result = fileLength / (1024 * 1024 * 1024) + "G";
            } else {
                // Example: 3221225472 bytes is an exact multiple and prints "3G" above, while 1.5
                // GB reaches this line and prints "1.50G".
                result = df.format((double) fileLength / (1024.0 * 1024.0 *
                        1024.0)) + "G";
            }
        } else if (fileLength >= 1024 * 1024) {
            if (fileLength % (1024 * 1024) == 0) {
                result = fileLength / (1024 * 1024) + "M";
            } else {
                // Example: 1572864 bytes is not a whole MB, so it formats 1.5 as "1.50M".
                result = df.format((double) fileLength / (1024.0 * 1024.0)) +
                        "M";
            }
        } else if (fileLength >= 1024) {
            // Integer division truncates, e.g. 1536 bytes gives "1K", not 1.5K.
            result = fileLength / 1024 + "K";
        } else if (fileLength >= 0) {
            result = fileLength + "B";
        } else {
            result = "0B";
        }
        return result;
    }

    /**
     * 获取Mime类型
     */
    public static String getFileMimeType(String filePath) {
        String mimeType = null;
        // Returns null for an empty path, for a path with no dot, or for an extension the platform
        // map does not know.
        if (!TextUtils.isEmpty(filePath) && filePath.contains(".")) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            // Only the text after the last dot is looked up, e.g. "clip.backup.mp4" looks up
            // "mp4".
            int extIndex = filePath.lastIndexOf(".");
            mimeType = mimeTypeMap.getMimeTypeFromExtension(filePath.substring(extIndex + 1));
        }
        return mimeType;
    }

    /**
     * 根据uri转换为文件路径
     *
     * @param context 上下文
     * @param uri     路径
     */
    public static String transformUriToFilePath(Context context, Uri uri) {
        // Only content and file schemes are handled. Every other scheme returns null, as do
        // content Uris that match no branch below.
        String scheme = uri.getScheme();
        if ("content".equalsIgnoreCase(scheme)) {
            if (uri.getAuthority().equals("media")) {
                // 如果是媒体库中的数据，可以直接根据_data字段获得文件的绝对路径
                return getDataColumn(context, uri, null, null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && DocumentsContract.isDocumentUri(context, uri)) {
                // KITKAT(android 4.4)
                if (isExternalStorageDocument(uri)) {
                    // 如果是DocumentProvider接口得到的该Uri是一个Content的形式
                    final String docId = DocumentsContract.getDocumentId(uri);
                    // Document ids have the form volume:relativePath, e.g. "primary:DCIM/a.jpg"
                    // maps to the external storage root plus "/DCIM/a.jpg". Ids of other volumes
                    // fall through to null.
                    final String[] split = docId.split(":");
                    final String type = split[0];
                    if ("primary".equalsIgnoreCase(type)) {
                        return Environment.getExternalStorageDirectory() + "/"
                                + split[1];
                    }
                } else if (isDownloadsDocument(uri)) {
                    final String id = DocumentsContract.getDocumentId(uri);
                    if (!TextUtils.isEmpty(id)) {
                        // A raw: id already carries a path, so the prefix is stripped and the rest
                        // is returned as is. msf: ids get the same prefix stripping.
                        if (id.startsWith("raw:")) {
                            return id.replaceFirst("raw:", "");
                        } else if (id.startsWith("msf:")) {
                            return id.replaceFirst("msf:", "");
                        }
                        try {
                            // Any other id is treated as a numeric download id and appended to the
                            // public downloads Uri, then resolved through the data column. A
                            // non-numeric id throws NumberFormatException, which is swallowed, so
                            // the method returns null.
                            final Uri contentUri = ContentUris.withAppendedId(
                                    Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                            return getDataColumn(context, contentUri, null, null);
                        } catch (NumberFormatException e) {
                            // ignore
                        }
                    } else {
                        return getDataColumn(context, null, null, null);
                    }
                }
            }
            return null;
        } else if ("file".equalsIgnoreCase(scheme)) {
            // file Uris already carry the path.
            return uri.getPath();
        }
        return null;
    }

    /**
     * @param context       上下文对象
     * @param uri           当前相册照片的Uri
     * @param selection     查询条件
     * @param selectionArgs 查询条件参数
     * @return 文件的绝对路径
     */
    private static String getDataColumn(Context context,
                                        Uri uri, String selection, String[] selectionArgs) {
        // Queries only the data column, which holds the absolute path, and reads it from the first
        // row.
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = {column};
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uri, projection,
                    selection, selectionArgs, null);
            // A null cursor or an empty result yields null, as does any exception from the query.
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The cursor is closed on every path, including the early returns.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * A document Uri is matched by its authority string alone.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * 生成一个带唯一后缀的文件名
     *
     * @return String
     */
    public static String generateFileName() {
        // A leading dot plus a 36-character random UUID, so names are unique in practice and are
        // hidden from plain listings on Unix-style systems.
        return "." + UUID.randomUUID().toString();
    }

    /**
     * copy文件
     *
     * @param src  待copy文件路径
     * @param dist copy到目标路径
     */
    public static boolean copyFile(String src, String dist) {
        // Streams src to dist through a 256 KB buffer and truncates any existing dist. It returns
        // false on any IOException, such as a missing source, and true only after the final flush.
        int byteread = 0;
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            byte[] buffer = new byte[1024 * 256];
            in = new FileInputStream(src);
            out = new FileOutputStream(dist);
            // read returns -1 at end of stream, which ends the loop.
            while ((byteread = in.read(buffer)) > 0) {
                out.write(buffer, 0, byteread);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed quietly whether or not the copy succeeded.
            CloseUtil.closeQuietly(in);
            CloseUtil.closeQuietly(out);
        }
        return false;
    }

    /**
     * Contains a slash, so passing it as the type to the directory helpers above yields a
     * two-level nested path.
     */
    public static final String IMAGE_PATH = "WChat/image";// gmacs自己的图片缓存
}

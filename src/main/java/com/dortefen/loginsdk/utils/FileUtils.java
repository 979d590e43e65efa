/*
 * Resolves picked image uris to local files and manages the SDK's cache folders under "loginsdk"
 * in the app cache dir. getFilePath tries three sources in turn: a file uri's own path, the
 * provider's data column, and then a copy streamed into the "image" cache folder, whose extension
 * comes from getFileType. LoginSetting.appContext stands in for a null caller context. It must be
 * set for init and for getFileType's mime lookup.
 */
package com.dortefen.loginsdk.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dortefen.loginsdk.login.LoginSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Files of the SDK: its cache folders and the files behind picked content uris.
 */
public class FileUtils {

    /**
     * Makes the SDK's cache folders.
     */
    public static void init() {
        if (LoginSetting.appContext != null) {
            getDirectory(LoginSetting.appContext, "image");
        }
    }

    /**
     * Returns cacheDir/loginsdk/<name>, creating it and its parents when absent; the same path is
     * returned whether it existed or not.
     */
    public static File getDirectory(Context context, String name) {
        File dir = new File(context.getCacheDir(), "loginsdk/" + name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The file behind the uri: file uris directly, content uris through their data column or, when
     * there is none, a copy in the image cache.
     */
    public static File getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // The caller's context wins and appContext only covers a null one; with neither, no query
        // or copy is possible.
        Context ctx = context != null ? context : LoginSetting.appContext;
        if (ctx == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Only the DATA column is requested, so index 0 below is that column; a provider that
            // lacks it or throws falls through to copying.
            cursor = ctx.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (!TextUtils.isEmpty(path)) {
                    return new File(path);
                }
            }
        } catch (Exception ignored) {
        } finally {
            // The cursor is closed on every path, including the early return of the data path.
            if (cursor != null) {
                cursor.close();
            }
        }
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // The millisecond stamp keeps successive picks apart, as in "pick_<millis>.jpg"; when
            // getFileType gives "", the name ends in a bare dot.
            File copy = new File(getDirectory(ctx, "image"), "pick_" + System.currentTimeMillis() + "." + getFileType(uri));
            in = ctx.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end, and the loop also stops on 0; a null stream skips the
            // loop, so an empty copy is returned.
            while (in != null && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return copy;
        } catch (Exception e) {
            // Any failure while opening or writing gives null, and a partly written copy stays in
            // the cache folder.
            return null;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * The file's extension, from its mime type or its name ("jpg", "gif", ...), "" when unknown.
     */
    public static String getFileType(Uri uri) {
        if (uri == null) {
            return "";
        }
        try {
            // Only content uris have a provider mime type, and the lookup goes through appContext,
            // not the caller's context.
            if (LoginSetting.appContext != null && "content".equalsIgnoreCase(uri.getScheme())) {
                String mime = LoginSetting.appContext.getContentResolver().getType(uri);
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                if (!TextUtils.isEmpty(ext)) {
                    return ext;
                }
            }
        } catch (Exception ignored) {
        }
        // Fallback on the last path segment: "IMG_1.JPG" gives "jpg", while "photo" and "a." both
        // give "".
        String path = uri.getLastPathSegment();
        if (path != null && path.lastIndexOf('.') >= 0) {
            return path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        }
        return "";
    }
}

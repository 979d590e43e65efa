package com.dortefen.rn.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import rx.Observable;

/**
 * Checks downloaded bundle zips: their name is the MD5 of their content.
 */
public final class SecurityHelper {

    private static class Holder {
        private static final SecurityHelper instance = new SecurityHelper();
    }

    public static SecurityHelper getInstance() {
        return Holder.instance;
    }

    private SecurityHelper() {
    }

    /**
     * Emits the lower-case hex MD5 of the file's content, or "" when the file is null or cannot be
     * read.
     */
    public Observable<String> fileMD5(final File file) {
        return Observable.fromCallable(() -> md5(file));
    }

    private static String md5(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            return WubaRNMd5Util.toHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}

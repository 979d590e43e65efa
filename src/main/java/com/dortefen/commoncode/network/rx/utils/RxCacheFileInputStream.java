/*
 * Wraps an input stream and copies every byte it reads into a temp file named after the save path
 * plus .tmp. makeSuccessed moves that temp file to the save path, while makeFail or close delete
 * it. If the save path is empty or the cache stream fails, reads go on normally and only caching
 * stops. The usual order is to read to the end, call makeSuccessed or makeFail, then close.
 */
package com.dortefen.commoncode.network.rx.utils;

import android.text.TextUtils;

import com.dortefen.commoncode.network.VolleyLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 在创建内容流时如是下载的方式下添加此装饰器
 * 可以直接缓存第一次下载的文件到指定cache目录
 */
public class RxCacheFileInputStream extends FilterInputStream {
    /**
     * 需要缓存到的文件名
     */
    private String savePath;

    /**
     * 下载过程中存储文件
     */
    private String tempPath;

    /**
     * 缓存输出流
     */
    private OutputStream cacheOutputStream;

    public RxCacheFileInputStream(InputStream in, String saveFilePath) {
        super(in);

        savePath = saveFilePath;
        // With no save path, tempPath and the cache stream stay null and every cache step does
        // nothing.
        if (!TextUtils.isEmpty(saveFilePath)) {
            tempPath = savePath + ".tmp";
            try {
                this.cacheOutputStream = new BufferedOutputStream(new FileOutputStream(tempPath),
                        8192);
            } catch (Throwable e) {
                VolleyLog.ii("RxCacheFileInputStream create cache outputstream failed.");
            }
        }
    }

    @Override
    public int read() throws IOException {
        int temp = in.read();
        // At end of stream (-1) the cache is flushed and closed instead of written.
        writeCache(temp);
        return temp;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        byteCount = in.read(buffer, byteOffset, byteCount);
        // Only the bytes actually read are cached; a count of -1 marks end of stream and closes
        // the cache.
        writeCache(buffer, byteOffset, byteCount);
        return byteCount;
    }

    @Override
    public void close() throws IOException {
        // The cache is closed before the delete so the temp file is no longer held open; after
        // makeSuccessed has moved the file, the delete finds nothing at tempPath.
        closeCacheStream();
        deleteTempFile();

        super.close();
    }

    public void makeSuccessed() {
        renameTempFile();
        closeCacheStream();
    }

    public void makeFail() {
        deleteTempFile();
    }

    private void writeCache(int oneByte) {
        if (cacheOutputStream != null) {
            try {
                if (oneByte == -1) {
                    cacheOutputStream.flush();
                    cacheOutputStream.close();
                } else {
                    cacheOutputStream.write(oneByte);
                }
            } catch (Throwable e) {
                try {
                    cacheOutputStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                // A null stream disables caching for the rest of the read, and the partial temp
                // file is removed so it is never promoted.
                cacheOutputStream = null;
                deleteTempFile();
                VolleyLog.ii("RxCacheFileInputStream cache failed.");
            }
        }
    }

    private void writeCache(byte[] buffer, int byteOffset, int byteCount) {
        if (cacheOutputStream != null) {
            try {
                if (byteCount == -1) {
                    cacheOutputStream.flush();
                    cacheOutputStream.close();
                } else {
                    cacheOutputStream.write(buffer, byteOffset, byteCount);
                }
            } catch (Throwable e) {
                try {
                    cacheOutputStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                cacheOutputStream = null;
                deleteTempFile();
                VolleyLog.ii("RxCacheFileInputStream cache failed.");
            }
        }
    }

    private void closeCacheStream() {
        if (cacheOutputStream != null) {
            try {
                cacheOutputStream.close();
            } catch (IOException e) {
                // A failed close may leave an incomplete file, so the temp file is dropped.
                deleteTempFile();
                e.printStackTrace();
            } finally {
                try {
                    cacheOutputStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                cacheOutputStream = null;
            }
        }
    }

    private void renameTempFile() {
        // tempPath is null after deleteTempFile or when no save path was given, and then nothing
        // is renamed.
        if (tempPath != null) {
            File tempFile = new File(tempPath); // 临时文件
            if (!tempFile.exists()) {
                return;
            }

            File cacheFile = new File(savePath);
            // An existing cache file is deleted first; if that delete fails, the temp file stays
            // where it is and the old cache is kept.
            if (cacheFile.exists()) {
                boolean deleted = cacheFile.delete();
                if (deleted) {
                    boolean success = new File(tempPath).renameTo(cacheFile);
                    VolleyLog.dd("RxCacheFileInputStream cache file " + cacheFile +
                            ", success? " + success);
                }
            } else {
                boolean success = new File(tempPath).renameTo(cacheFile);
                VolleyLog.dd("RxCacheFileInputStream cache file " + cacheFile +
                        ", success? " + success);
            }
        }
    }

    /**
     * Clearing tempPath turns later deletes and renames into no-ops.
     */
    private void deleteTempFile() {
        if (tempPath != null) {
            boolean deleted = new File(tempPath).delete();
            VolleyLog.dd("RxCacheFileInputStream delete temp file: " + tempPath +
                    ", success? " + deleted);
            tempPath = null;
        }
    }
}

/*
 * Stores one string per key in its own file, behind a header of a tag int and three longs:
 * version, fresh time and expire time. The file lives at storagePath/index/key.wuba, where index
 * is the int that KvUtil.createKey returns for the key. read and write are guarded by a
 * per-instance read/write lock, so a writer excludes readers of the same StorageFile object. Age
 * is measured from the file's last-modified time: past the expire time, read deletes the file and
 * returns null, and past only the fresh time, read returns the data and then deletes the file.
 */
package com.dortefen.rx.storage.module.file;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dortefen.rx.storage.StorageLogger;
import com.dortefen.rx.storage.util.KvUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class StorageFile {

    // Header tag written before the extend info of every storage file
    private static final int STORAGE_CACHE_TAG = 538249480;

    private static final String LOG_TAG = "KvCache";
    private static final String SUFFIX = "wuba";

    /**
     * Subdirectory name under the storage path, from KvUtil.createKey for the key.
     */
    private int mIndex;
    private long mVersion;
    private String mStoragePath;

    private String mKey;

    /**
     * Millisecond limits compared with the file's age; the constructor sets them, and
     * readExtendInfo overwrites them and mVersion from every header it reads.
     */
    private long mFreshTime = -1;
    private long mExpireTime = -1;

    private ReadWriteLock mLock;

    public StorageFile(@NonNull String storagePath, String key, long version, long freshTime, long expiretime) {
        mStoragePath = storagePath;
        mKey = key;
        mIndex = KvUtil.createKey(key);
        mVersion = version;
        mFreshTime = freshTime;
        mExpireTime = expiretime;
        // Only the base storage path is created here; write and createNewFile create the index
        // subdirectory.
        File path = new File(mStoragePath);
        if (!path.exists()) {
            boolean mkResult = path.mkdirs();
            if (!mkResult) {
                throw new RuntimeException("create storage path " + mStoragePath + " failed!");
            }
        }
        mLock = new ReentrantReadWriteLock();
    }

    /**
     * An empty or null path is ignored; a new path changes where later reads and writes look but
     * moves no existing file.
     */
    public void updateStoragePath(String storagePath) {
        if (!TextUtils.isEmpty(storagePath)) {
            mStoragePath = storagePath;
        }
    }

    /**
     * Snapshot of the current version and times, which appendExtendInfo writes as the header.
     */
    public StorageFileExtendInfo buildExtendInfo() {
        if (!TextUtils.isEmpty(getFileName())) {
            return new StorageFileExtendInfo(getFileName(), mVersion, mFreshTime, mExpireTime);
        }
        return null;
    }

    public String read() {
        String string = null;
        StorageFileReader storageFileReader = null;
        // The unlock sits in finally, so the early returns below also release the lock.
        mLock.readLock().lock();
        try {
            if (!TextUtils.isEmpty(getPath()) && !TextUtils.isEmpty(getFileName())) {

                File realFile = getRealFile();
                if (realFile == null) {
                    StorageLogger.e( "File not exists");
                    return null;
                }

                if (!realFile.exists()) {
                    StorageLogger.e( "File " + realFile.getAbsolutePath() + " does not exists");
                    return null;
                }

                // Checked before the header is read, so this uses the expire time from the
                // constructor or the last read, not the one stored in this file.
                if (isExpired()) {
                    if (!realFile.delete()) {
                        StorageLogger.e("File " + realFile.getAbsolutePath() + " failed");
                    }
                    return null;
                }

                storageFileReader = new StorageFileReader(realFile);
                boolean extendInfo = readExtendInfo(storageFileReader);
                // A file whose first int is not STORAGE_CACHE_TAG is treated as absent and left on
                // disk.
                if (extendInfo) {
                    string = storageFileReader.readString();
                    StorageLogger.d("StorageFile:Read key = " + mKey + " from " + realFile.getAbsolutePath() + " data = " + string);
                } else {
                    return null;
                }

                // Data that is stale but not expired is returned once and the file is then
                // deleted: with fresh time 60000 and expire time 300000, a file modified 120000 ms
                // ago is returned and deleted, while one modified 400000 ms ago is deleted and
                // null is returned.
                if (!isFresh()) {
                    if (!realFile.delete()) {
                        StorageLogger.e("File " + realFile.getAbsolutePath() + " failed");
                    }
                }
            } else {
                StorageLogger.e("StorageFile path or file name is empty");
            }
        } catch (Exception e) {
            string = null;
            StorageLogger.e(e.getMessage());
        } finally {
            if (storageFileReader != null) {
                storageFileReader.safeClose();
            }
            mLock.readLock().unlock();
        }
        return string;
    }

    public boolean write(String string) {

        boolean success = false;
        StorageFileWriter storageFileWriter = null;
        mLock.writeLock().lock();
        try {
            if (!TextUtils.isEmpty(getPath()) && !TextUtils.isEmpty(getFileName())) {

                // Null and empty strings are refused, so a file never gets an empty body.
                if (TextUtils.isEmpty(string)) {
                    StorageLogger.e("StorageFile " + getPath() + "\\" + getFileName() + " data is empty");
                    return false;
                }

                File realFile = getRealFile();
                // The old file is removed and a new empty one created, so the header and data go
                // into a fresh file whose last-modified time restarts the fresh and expire
                // countdown.
                if (realFile.exists()) {
                    boolean deleteResult = realFile.delete();
                    if (deleteResult) {
                        StorageLogger.d("File " + realFile.getAbsolutePath() + " exist and delete");
                    }
                }
                if (!realFile.exists()) {
                    try {
                        // The index subdirectory may not exist yet, since the constructor creates
                        // only the base path.
                        if (!realFile.getParentFile().exists()) {
                            boolean mkResult = realFile.getParentFile().mkdirs();
                            if (!mkResult) {
                                StorageLogger.e("Create file parent path " + realFile.getParentFile().getAbsolutePath() + " failed");
                                return false;
                            }
                        }
                        boolean createResult = realFile.createNewFile();
                        if (!createResult) {
                            StorageLogger.e( "Create file : " + realFile.getAbsolutePath() + " failed.");
                            return false;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                storageFileWriter = new StorageFileWriter(realFile);
                // The header must come before the string, because read takes the tag and three
                // longs before readString.
                appendExtendInfo(storageFileWriter);
                storageFileWriter.writeString(string);
                success = true;
                StorageLogger.d("StorageFile:Put key = " + mKey + " value = " + string + " into file " + realFile.getAbsolutePath() + " success");

            } else {
                StorageLogger.e("StorageFile path or file name is empty");
            }
        } catch (Exception e) {
            success = false;
            StorageLogger.e(e.getMessage());
        } finally {
            if (storageFileWriter != null) {
                storageFileWriter.safeClose();
            }
            mLock.writeLock().unlock();
        }
        return success;
    }

    /**
     * Header layout: the tag int, then version, fresh time and expire time as longs, taken from
     * the current fields.
     */
    private void appendExtendInfo(StorageFileWriter storageFileWriter) {
        try {
            StorageFileExtendInfo storageFileExtendInfo = buildExtendInfo();
            storageFileWriter.writeInt(STORAGE_CACHE_TAG);

            storageFileWriter.writeLong(storageFileExtendInfo.getExtroinfo().getVersion());
            storageFileWriter.writeLong(storageFileExtendInfo.getExtroinfo().getFreshtime());
            storageFileWriter.writeLong(storageFileExtendInfo.getExtroinfo().getExpiretime());

            StorageLogger.d("StorageFile:Put key = " + mKey + " append info version = " + storageFileExtendInfo.getExtroinfo().getVersion() + " fresh time = " + storageFileExtendInfo.getExtroinfo().getFreshtime() + " expired time = " + storageFileExtendInfo.getExtroinfo().getExpiretime() + " into " + storageFileWriter.getFile().getAbsolutePath());

        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the header in the order appendExtendInfo writes it and copies the values into this
     * object, so a later write reuses the version and times of the file read last.
     */
    private boolean readExtendInfo(StorageFileReader storageFileReader) {
        int flag = storageFileReader.readInt();
        if (flag != STORAGE_CACHE_TAG) {
            return false;
        }
        mVersion = storageFileReader.readLong();
        mFreshTime = storageFileReader.readLong();
        mExpireTime = storageFileReader.readLong();

        StorageLogger.d("StorageFile:Read key = " + mKey + " from " + storageFileReader.getFile().getAbsolutePath() + " append info version = " + mVersion + " fresh time = " + mFreshTime + " expired time = " + mExpireTime);

        return true;
    }

    public String getPath() {
        return buildReadPath();
    }

    public String getFileName() {
        return mKey + "." + SUFFIX;
    }

    public File getRealFile() {
        return new File(buildReadPath(), getFileName());
    }

    public long getExpireTime() {
        return mExpireTime;
    }

    public long getFreshTime() {
        return mFreshTime;
    }

    public Long getVersion() {
        return mVersion;
    }

    /**
     * With storage path "/data/cache" and an index of 7 this gives "/data/cache/7"; an empty
     * storage path gives "", and read and write then refuse to run.
     */
    private String buildReadPath() {
        if (!TextUtils.isEmpty(mStoragePath)) {
            return mStoragePath + File.separator + mIndex;
        } else {
            return "";
        }
    }

    /**
     * File.lastModified returns 0 for a missing file, so a missing file is never fresh for any
     * fresh time below the current epoch millis; an age equal to the fresh time still counts as
     * fresh.
     */
    public boolean isFresh() {
        File file = getRealFile();
        long lastTime = file.lastModified();
        return (System.currentTimeMillis() - lastTime) <= getFreshTime();
    }

    public boolean isExpired(){
        File file = getRealFile();
        long lastTime = file.lastModified();
        // The comparison is strictly greater, so an age equal to the expire time is not yet
        // expired.
        return System.currentTimeMillis() - lastTime > getExpireTime() ;
    }

    /**
     * Creates the parent directory and an empty file with no header; File.createNewFile returns
     * false when the file already exists, and an IOException is printed and reported as false.
     */
    public boolean createNewFile() {
        File file = getRealFile();
        File parentFile = file.getParentFile();
        boolean existOrCreateResult = parentFile.exists() || parentFile.mkdirs();
        if(!existOrCreateResult){
            StorageLogger.e("Create file parent dir " + parentFile.getAbsolutePath() + " failed");
            return false;
        }
        boolean createResult = false;
        try {
            createResult = file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return createResult;
    }

    public void deleteOnExit(){
        // Asks the JVM to delete the file at normal exit; nothing is removed now.
        getRealFile().deleteOnExit();
    }
}

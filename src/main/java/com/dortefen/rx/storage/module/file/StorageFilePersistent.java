/*
 * Stores each key's value in its own file and implements IPersistent on top of cached StorageFile
 * objects. Every operation first resolves the key in getStorageFile. That method picks the
 * directory from the config or a default under the app files directory, fills in defaults for
 * version and times, and caches the object in the shared StorageFileManager. put and get read and
 * write through that object, while contain, delete and getStorageNameByKey work on the real file
 * it points to.
 */
package com.dortefen.rx.storage.module.file;

import android.text.TextUtils;

import com.dortefen.rx.storage.IPersistent;
import com.dortefen.rx.storage.KvCache;

import java.io.File;

public class StorageFilePersistent implements IPersistent{

    private static final long DEFAULT_VERSION = 1L;
    /**
     * Used for both the fresh time and the expire time when the config's value is zero or
     * negative; 1000 * 60 * 60 * 24 evaluates to 86,400,000.
     */
    private static final long DEFAULT_EXPIRE_TIME = 1000 * 60 * 60 * 24;

    private static final String STORAGE_FILE_NAME = "storage";

    private StorageFileConfig mConfig;
    private StorageFileManager mStorageFileManager;

    public StorageFilePersistent(StorageFileConfig config) {
        mConfig = config;
        mStorageFileManager = StorageFileManager.getInstance();
    }


    @Override
    public boolean contain(String key) {
        // Checks the real file on disk, not any content held by the cached StorageFile.
        File file = getStorageFile(key).getRealFile();
        return file.exists();
    }

    @Override
    public boolean put(String key, String value) {
        try{
            StorageFile sf = getStorageFile(key);
            return sf.write(value);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String get(String key, String defValue) {
        try {
            StorageFile sf = getStorageFile(key);
            String result = sf.read();
            // A null or empty read falls through to defValue, so a stored empty string reads back
            // as defValue.
            if (!TextUtils.isEmpty(result)){
                return result;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return defValue;
    }

    @Override
    public boolean delete(String key) {
        try{
            File file = getStorageFile(key).getRealFile();
            // When the file is absent this returns false without calling delete.
            return file.exists() && file.delete();
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String getStorageNameByKey(String key) {
        return getStorageFile(key).getRealFile().getAbsolutePath();
    }

    /**
     * Synchronized so that two threads on one instance asking for the same key do not each create
     * and cache their own StorageFile.
     */
    private synchronized StorageFile getStorageFile(String key){
        String pathname = TextUtils.isEmpty(mConfig.path) ? (KvCache.mApplicationCtx.getFilesDir()+ File.separator+STORAGE_FILE_NAME) : mConfig.path;
        // Cached per directory and key, so persistents with different directories never share one file.
        String cacheKey = pathname + File.separator + key;
        StorageFile sf = mStorageFileManager.getStorageFile(cacheKey);
        if (sf == null){
            sf = new StorageFile(pathname, key, mConfig.version <= 0 ? DEFAULT_VERSION : mConfig.version,
                    mConfig.freshTime<=0 ? DEFAULT_EXPIRE_TIME : mConfig.freshTime, mConfig.expireTime<=0 ? DEFAULT_EXPIRE_TIME : mConfig.expireTime);
            mStorageFileManager.catchStorageFile(cacheKey, sf);
        }else {
            // A cached file keeps its first version and times; its path is already this config's
            // path.
            sf.updateStoragePath(pathname);
        }
        return sf;
    }

    public class StorageApi{
        public StorageFileExtendInfo getExtendInfo(String key){
            return getStorageFile(key).buildExtendInfo();
        }
        public <T> StorageFileExtendInfo getExtendInfo(Class<T> clz){
            // Uses the class's simple name as the key, so classes with the same simple name in
            // different packages share one file.
            return getStorageFile(clz.getSimpleName()).buildExtendInfo();
        }
    }

}

/*
 * Acts as the process-wide facade that forwards every read, write and clear call to one of three
 * delegates, which default to the MMKV-backed implementations. The single instance is built lazily
 * by the holder class on the first getInstance call, and JVM class initialization makes that
 * thread-safe. The read and write delegates can be swapped through setters, but the clear delegate
 * has no setter.
 */
package com.valmevio.datastorageimpl.lib.utils;

import android.content.Context;

import com.tencent.mmkv.MMKV;
import com.valmevio.datastorageimpl.lib.responsityimp.MMKVClearStorageImpl;
import com.valmevio.datastorageimpl.lib.responsityimp.MMKVGetStorageImpl;
import com.valmevio.datastorageimpl.lib.responsityimp.MMKVSetStorageImpl;
import com.valmevio.datastorageimpl.lib.services.IClearStorageValue;
import com.valmevio.datastorageimpl.lib.services.IGetStorageValue;
import com.valmevio.datastorageimpl.lib.services.ISetStorageValue;

import java.util.Map;

public class DBStorage implements ISetStorageValue, IGetStorageValue, IClearStorageValue {
    private IGetStorageValue getStorage = new MMKVGetStorageImpl();
    private ISetStorageValue setStorage = new MMKVSetStorageImpl();
    private IClearStorageValue clearStorage = new MMKVClearStorageImpl();
    private DBStorage() {
    }

    /**
     * Uses the holder idiom: the instance is created when this nested class is first loaded, not
     * when DBStorage itself loads.
     */
    private static class DBStorageHolder {
        private static DBStorage instance = new DBStorage();
    }

    /**
     * A replaced delegate serves all later calls made through the shared instance, from every
     * caller.
     */
    public void setGetStorageValue(IGetStorageValue getStorageValue) {
        this.getStorage = getStorageValue;
    }

    public void setSetStorageValue(ISetStorageValue iSetStorageValue) {
        this.setStorage = iSetStorageValue;
    }

    /**
     * Initializes MMKV with the given context. If this is never called, MMKVHelper initializes
     * MMKV on demand from the application context.
     */
    public void initClient(Context context) {
        MMKV.initialize(context);
    }

    @Override
    public String getString(String key, String defaultValues) {
        return this.getStorage.getString(key, defaultValues);
    }

    @Override
    public String getString(String key) {
        return this.getStorage.getString(key);
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValues) {
        return this.getStorage.getBoolean(key, defaultValues);
    }

    @Override
    public Integer getInteger(String key, Integer defaultValues) {
        return this.getStorage.getInteger(key, defaultValues);
    }

    @Override
    public Long getLong(String key, Long defaultValues) {
        return this.getStorage.getLong(key, defaultValues);
    }

    @Override
    public boolean put(String key, Object val) {
        return this.setStorage.put(key, val);
    }

    @Override
    public boolean put(Map<String, Object> map) {
        return this.setStorage.put(map);
    }

    @Override
    public void removeValueByKey(String key) {
        this.clearStorage.removeValueByKey(key);
    }

    @Override
    public void removeAll() {
        this.clearStorage.removeAll();
    }

    @Override
    public void removeCache() {
        this.clearStorage.removeCache();
    }

    /**
     * Returns the same instance on every call.
     */
    public static DBStorage getInstance() {
        return DBStorage.DBStorageHolder.instance;
    }
}

/*
 * Process-wide cache of StorageFile objects keyed by name, reached through a lazily created
 * singleton.
 */
package com.dortefen.rx.storage.module.file;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StorageFileManager {

    /**
     * Static and concurrent, so every caller shares one map; ConcurrentHashMap rejects null names
     * and values with NullPointerException.
     */
    private static Map<String, StorageFile> mStorageFileCache = new ConcurrentHashMap<>();

    public static StorageFileManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private StorageFileManager() {

    }

    /**
     * Replaces any StorageFile already cached under the same name.
     */
    public void catchStorageFile(String name, StorageFile storageFile) {
        mStorageFileCache.put(name, storageFile);
    }

    public StorageFile getStorageFile(String name) {
        // Returns null when nothing is cached for the name.
        return mStorageFileCache.get(name);
    }

    /**
     * The holder class is loaded on the first getInstance call, and JVM class initialization
     * creates INSTANCE exactly once even when callers race.
     */
    private static class InstanceHolder {
        private static StorageFileManager INSTANCE = new StorageFileManager();
    }
}

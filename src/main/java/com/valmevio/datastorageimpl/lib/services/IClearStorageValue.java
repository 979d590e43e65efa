/*
 * Defines the contract for removing one key, all keys, or the cache.
 */
package com.valmevio.datastorageimpl.lib.services;

public interface IClearStorageValue {
    void removeValueByKey(String key);
    void removeAll();
    void removeCache();
}

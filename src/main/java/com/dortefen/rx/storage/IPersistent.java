package com.dortefen.rx.storage;

/**
 * Where KvCache keeps its values: shared preferences or files, keyed by string.
 */
public interface IPersistent {
    boolean contain(String key);

    boolean put(String key, String value);

    String get(String key, String defValue);

    boolean delete(String key);

    String getStorageNameByKey(String key);
}

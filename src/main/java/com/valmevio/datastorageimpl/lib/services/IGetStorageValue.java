/*
 * Defines the contract for typed reads by key; every overload except the single-argument getString
 * takes a fallback value.
 */
package com.valmevio.datastorageimpl.lib.services;

public interface IGetStorageValue {
    String getString(String key, String defaultValues);
    String getString(String key);
    Boolean getBoolean(String key, Boolean defaultValues);
    Integer getInteger(String key, Integer defaultValues);
    Long getLong(String key, Long defaultValues);
}

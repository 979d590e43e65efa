/*
 * Defines the contract for writing one value or a map of values and reporting success.
 */
package com.valmevio.datastorageimpl.lib.services;

import java.util.Map;

public interface ISetStorageValue {
    boolean put(String key, Object val);
    boolean put(Map<String, Object> map);
}

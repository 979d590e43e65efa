package com.dortefen.rn.support.module.asyncstorage;

/**
 * Result of an AsyncStorageExternal call: success, the values (get, getAllKeys) and the error
 * message on failure.
 */
public interface IExternalCallback {
    void onResult(boolean success, String[] result, String errMsg);
}

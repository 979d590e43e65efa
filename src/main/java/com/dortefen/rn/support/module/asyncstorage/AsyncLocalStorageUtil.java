package com.dortefen.rn.support.module.asyncstorage;

import java.util.Arrays;

/**
 * SQL pieces of the storage table (catalystLocalStorage: key, value); values always go in as
 * parameters.
 */
public final class AsyncLocalStorageUtil {
    private AsyncLocalStorageUtil() {
    }

    /**
     * "key IN (?, ?, ...)" with one placeholder a key.
     */
    public static String buildKeySelection(int selectionCount) {
        String[] list = new String[selectionCount];
        Arrays.fill(list, "?");
        return "key IN (" + String.join(", ", list) + ")";
    }
}

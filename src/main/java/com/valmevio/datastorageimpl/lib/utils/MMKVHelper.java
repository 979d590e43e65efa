/*
 * Hands out the default MMKV instance, first initializing MMKV from the application context if no
 * root directory is set yet.
 */
package com.valmevio.datastorageimpl.lib.utils;

import com.tencent.mmkv.MMKV;
import com.valmevio.basekit.kit.basekit.BaseApplication;

public class MMKVHelper {
    /**
     * This class loads only when getInstance reaches its return, so defaultMMKV runs after the
     * initialization check.
     */
    private static class MMKVHolder {
        private static volatile MMKV mmkv = MMKV.defaultMMKV();
    }

    public static MMKV getInstance() {
        // MMKV must be initialized before the default instance is created
        if (MMKV.getRootDir() == null) {
            synchronized (MMKVHelper.class) {
                if (MMKV.getRootDir() == null) {
                    MMKV.initialize(BaseApplication.Companion.getApplication());
                }
            }
        }

        return MMKVHolder.mmkv;
    }
}

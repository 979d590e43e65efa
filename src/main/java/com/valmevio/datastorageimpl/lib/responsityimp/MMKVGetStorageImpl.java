/*
 * Reads typed values from the shared MMKV instance and returns the caller's default when the key
 * is absent.
 */
package com.valmevio.datastorageimpl.lib.responsityimp;

import com.valmevio.datastorageimpl.lib.services.IGetStorageValue;
import com.valmevio.datastorageimpl.lib.utils.MMKVHelper;

public class MMKVGetStorageImpl implements IGetStorageValue {
    @Override
    public String getString(String key, String defaultValues) {
        return MMKVHelper.getInstance().decodeString(key, defaultValues);
    }

    /**
     * Uses an empty string as the default, so a missing key and a stored empty string look the
     * same.
     */
    @Override
    public String getString(String key) {
        return MMKVHelper.getInstance().decodeString(key, "");
    }

    /**
     * The default is unboxed before the call, so a null default throws NullPointerException; the
     * integer and long reads behave the same way.
     */
    @Override
    public Boolean getBoolean(String key, Boolean defaultValues) {
        return MMKVHelper.getInstance().decodeBool(key, defaultValues.booleanValue());
    }

    @Override
    public Integer getInteger(String key, Integer defaultValues) {
        return MMKVHelper.getInstance().decodeInt(key, defaultValues.intValue());
    }

    @Override
    public Long getLong(String key, Long defaultValues) {
        return MMKVHelper.getInstance().decodeLong(key, defaultValues.longValue());
    }
}

/*
 * Writes values into the shared MMKV instance, choosing the typed encode overload from the runtime
 * class of each value.
 */
package com.valmevio.datastorageimpl.lib.responsityimp;

import com.valmevio.datastorageimpl.lib.services.ISetStorageValue;
import com.valmevio.datastorageimpl.lib.utils.MMKVHelper;

import java.util.Map;

public class MMKVSetStorageImpl implements ISetStorageValue {
    /**
     * Handles Integer, String, Boolean, Float, Long and Double. Any other type, including null,
     * writes nothing and returns false.
     */
    @Override
    public boolean put(String key, Object val) {
        if(val instanceof Integer) {
            return MMKVHelper.getInstance().encode(key, (int) val);
        } else if(val instanceof String) {
            return MMKVHelper.getInstance().encode(key, (String) val);
        } else if(val instanceof Boolean) {
            return MMKVHelper.getInstance().encode(key, (boolean) val);
        } else if(val instanceof Float) {
            return MMKVHelper.getInstance().encode(key, (float) val);
        } else if(val instanceof Long) {
            return MMKVHelper.getInstance().encode(key, (long) val);
        } else if(val instanceof Double) {
            return MMKVHelper.getInstance().encode(key, (double) val);
        } else {
            return false;
        }
    }

    @Override
    public boolean put(Map<String, Object> map) {
        boolean isSuccess = true;
        for(Map.Entry<String, Object> item : map.entrySet()) {
            String key = item.getKey();
            Object val = item.getValue();

            // put runs before the && so every entry is written even after an earlier failure. The
            // result is true only if all entries succeed, and it is also true for an empty map.
            isSuccess = put(key, val) && isSuccess;
        }
        return isSuccess;
    }
}

/*
 * Sends the clear operations to the shared MMKV instance from MMKVHelper. It can remove one key,
 * every stored key, or only the in-memory cache, which leaves persisted data in place.
 */
package com.valmevio.datastorageimpl.lib.responsityimp;

import com.valmevio.datastorageimpl.lib.services.IClearStorageValue;
import com.valmevio.datastorageimpl.lib.utils.MMKVHelper;

public class MMKVClearStorageImpl implements IClearStorageValue {
    @Override
    public void removeValueByKey(String key) {
        MMKVHelper.getInstance().removeValueForKey(key);
    }

    @Override
    public void removeAll() {
        MMKVHelper.getInstance().clearAll();
    }

    @Override
    public void removeCache() {
        MMKVHelper.getInstance().clearMemoryCache();
    }
}

/*
 * Implements IPersistent on SharedPreferences by passing every operation to an
 * SPMultiProcessAdapter built in load, which also fixes the file name, mode and pid from an
 * SPRequestConfig.
 */
package com.dortefen.rx.storage.module.sp;

import com.dortefen.rx.storage.IPersistent;
import com.dortefen.rx.storage.KvCache;
import com.dortefen.rx.storage.util.KvUtil;

public class SPPersistent implements IPersistent {

    private SPMultiProcessAdapter mAdapter;

    public static SPPersistent load(SPRequestConfig config){
        // A negative mode, including the config's unset value of -1, becomes 0 before the adapter
        // sees it.
        SPMultiProcessAdapter adapter = new SPMultiProcessAdapter(KvCache.mApplicationCtx,
                config.name,
                config.mode < 0 ? 0 : config.mode,
                config.pid());
        // An SPPersistent made with the implicit constructor instead of load has no adapter, and
        // every IPersistent method would then throw NullPointerException.
        SPPersistent persistent = new SPPersistent();
        persistent.setAdapter(adapter);
        return persistent;
    }

    private void setAdapter(SPMultiProcessAdapter adapter){
        mAdapter = adapter;
    }

    @Override
    public boolean contain(String key) {
        return mAdapter.contain(key);
    }

    @Override
    public boolean put(String key, String value) {
        return mAdapter.put(key, value);
    }

    @Override
    public String get(String key, String defValue) {
        return mAdapter.get(key, defValue);
    }

    @Override
    public boolean delete(String key) {
        return mAdapter.delete(key);
    }

    @Override
    public String getStorageNameByKey(String key) {
        // Builds the per-key file name that the adapter falls back to when the config has no name.
        return "wuba"+ KvUtil.createKey(key);
    }
}

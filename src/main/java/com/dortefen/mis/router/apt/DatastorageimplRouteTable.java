package com.dortefen.mis.router.apt;

import com.valmevio.datastorageimpl.providers.ClearAllStorageProvider;
import com.valmevio.datastorageimpl.providers.ClearCacheProvider;
import com.valmevio.datastorageimpl.providers.ClearStorageProvider;
import com.valmevio.datastorageimpl.providers.GetStorageProvider;
import com.valmevio.datastorageimpl.providers.MultiGetStorageProvider;
import com.valmevio.datastorageimpl.providers.MultiSetStorageProvider;
import com.valmevio.datastorageimpl.providers.SetStorageProvider;
import com.dortefen.mobile.middle.mis.base.route.table.RouteTable;

import java.util.Map;

public class DatastorageimplRouteTable implements RouteTable {

    @Override
    public void handle(Map<String, Class<?>> map) {
        // A null map makes this first put throw NullPointerException, so nothing from this table
        // gets registered.
        map.put("college://storage/removeCache", ClearCacheProvider.class);
        map.put("college://storage/removeByValue", ClearStorageProvider.class);
        map.put("college://storage/multiSetValue", MultiSetStorageProvider.class);
        map.put("college://storage/multiGetValue", MultiGetStorageProvider.class);
        map.put("college://storage/setValue", SetStorageProvider.class);
        map.put("college://storage/getValue", GetStorageProvider.class);
        map.put("college://storage/removeAll", ClearAllStorageProvider.class);
    }
}

package com.dortefen.mis.router.apt;

import com.valmevio.mapimpl.providers.AddAddressProvider;
import com.valmevio.mapimpl.providers.LocationServiceProvider;
import com.valmevio.mapimpl.providers.SearchSuggestProvider;
import com.dortefen.mobile.middle.mis.base.route.table.RouteTable;

import java.util.Map;

/**
 * Map routes. All three keys differ, so the order of these puts does not change which class a key
 * resolves to.
 */
public class MapimplRouteTable implements RouteTable {

    @Override
    public void handle(Map<String, Class<?>> map) {
        map.put("college://map/getLocation", LocationServiceProvider.class);
        map.put("college://map/searchAddress",SearchSuggestProvider.class);
        map.put("college://map/addAddress",AddAddressProvider.class);
    }
}

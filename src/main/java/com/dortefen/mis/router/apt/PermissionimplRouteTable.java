package com.dortefen.mis.router.apt;

import com.wb.college.permissionimpl.providers.PermissionSystemSettingProvider;
import com.dortefen.mobile.middle.mis.base.route.table.RouteTable;

import java.util.Map;

/**
 * Registers a single key, under the author host, for PermissionSystemSettingProvider.
 */
public class PermissionimplRouteTable implements RouteTable {

    @Override
    public void handle(Map<String, Class<?>> map) {
        map.put("college://author/openSystem", PermissionSystemSettingProvider.class);
    }
}

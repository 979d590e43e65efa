package com.dortefen.mis.router.apt;

import com.wb.college.privacyimpl.providers.PrivacyProtocolAlterProvider;
import com.dortefen.mobile.middle.mis.base.route.table.RouteTable;

import java.util.Map;

/**
 * Single privacy route. The key uses the privacy host, not app.
 */
public class PrivacyimplRouteTable implements RouteTable {

    @Override
    public void handle(Map<String, Class<?>> map) {
        map.put("college://privacy/checkUpdate", PrivacyProtocolAlterProvider.class);
    }
}

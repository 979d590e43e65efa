package com.dortefen.mis.router.apt;

import com.valmevio.pushimpl.providers.PushBindAliasProvider;
import com.valmevio.pushimpl.providers.PushBindUserProvider;
import com.valmevio.pushimpl.providers.PushConfigProvider;
import com.valmevio.pushimpl.providers.PushPermissionProvider;
import com.valmevio.pushimpl.providers.PushUnBindUserProvider;
import com.dortefen.mobile.middle.mis.base.route.table.RouteTable;

import java.util.Map;

public class PushimplRouteTable implements RouteTable {

    @Override
    public void handle(Map<String, Class<?>> map) {
        map.put("college://push/configPush", PushConfigProvider.class);
        map.put("college://push/setAlias", PushBindAliasProvider.class);
        // setUserID and unBindUser are distinct keys mapped to the bind and unbind providers, so
        // binding and unbinding a user resolve to separate classes.
        map.put("college://push/setUserID", PushBindUserProvider.class);
        map.put("college://push/unBindUser", PushUnBindUserProvider.class);
        map.put("college://push/configPermission", PushPermissionProvider.class);
    }
}

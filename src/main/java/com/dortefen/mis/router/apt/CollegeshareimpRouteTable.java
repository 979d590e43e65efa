package com.dortefen.mis.router.apt;

import com.dortefen.collegeshareimp.lib.responsityImpl.ShareDialogChooseServiceImp;
import com.dortefen.collegeshareimp.providers.ShareAppletsProvider;
import com.dortefen.collegeshareimp.providers.ShareServiceProvider;
import com.dortefen.collegeshareimp.providers.ShareUrlProvider;
import com.dortefen.mobile.middle.mis.base.route.table.RouteTable;

import java.util.Map;

public class CollegeshareimpRouteTable implements RouteTable {

    @Override
    public void handle(Map<String, Class<?>> map) {
        map.put("college://share/shareApplets", ShareAppletsProvider.class);
        map.put("college://share/shareWebpage",ShareUrlProvider.class);
        map.put("college://share/openShare", ShareServiceProvider.class);
        // The login table's /college/loginService uses the same /college/ prefix, but the full
        // strings differ, so both entries stay in the map.
        map.put("/college/shareService", ShareDialogChooseServiceImp.class);
    }
}

/*
 * Adds the web library's eight routes to the caller's map. They cover location and screen
 * settings, the nav bar, opening and closing web pages, hiding the back button and the web
 * activity itself.
 */
package com.dortefen.mis.router.apt;

import com.valmevio.weblib.delegate.impl.BackBtnHidePlugin;
import com.valmevio.weblib.delegate.impl.CloseWebServiceProvider;
import com.valmevio.weblib.delegate.impl.LocationAuthorityStatePlugin;
import com.valmevio.weblib.delegate.impl.LocationSettingPlugin;
import com.valmevio.weblib.delegate.impl.NavBarServiceProvider;
import com.valmevio.weblib.delegate.impl.OpenWebServiceProvider;
import com.valmevio.weblib.delegate.impl.SystemScreenPlugin;
import com.valmevio.weblib.ui.WebActivity;
import com.dortefen.mobile.middle.mis.base.route.table.RouteTable;

import java.util.Map;

public class WebLibRouteTable implements RouteTable {

    @Override
    public void handle(Map<String, Class<?>> map) {
        map.put("college://location/openSystemLocationPage", LocationSettingPlugin.class);
        map.put("college://location/getAuthorityState", LocationAuthorityStatePlugin.class);
        map.put("college://system/screenSetting", SystemScreenPlugin.class);
        map.put("college://app", NavBarServiceProvider.class);
        map.put("mis://web/WebActivity", WebActivity.class);
        map.put("college://web/close", CloseWebServiceProvider.class);
        map.put("college://app/hideBackButton", BackBtnHidePlugin.class);
        map.put("college://web/openWeb", OpenWebServiceProvider.class);
    }
}

package com.dortefen.mis.router.apt;

import com.valmevio.utilimpl.providers.AppExitServiceProvider;
import com.valmevio.utilimpl.providers.CheckAppForeground;
import com.valmevio.utilimpl.providers.CheckRouteServiceProvider;
import com.valmevio.utilimpl.providers.ClearCookieProvider;
import com.valmevio.utilimpl.providers.GetCookieProvider;
import com.valmevio.utilimpl.providers.GetIsAgreePrivacyServiceProvider;
import com.valmevio.utilimpl.providers.GetSystemInfoServiceProvider;
import com.valmevio.utilimpl.providers.LoginPrivacyAgreeServiceProvider;
import com.valmevio.utilimpl.providers.LoginPrivacyCheckServiceProvider;
import com.valmevio.utilimpl.providers.OpenBrowserServiceProvider;
import com.valmevio.utilimpl.providers.SetAgreePrivacyServiceProvider;
import com.valmevio.utilimpl.providers.SetCookieProvider;
import com.dortefen.mobile.middle.mis.base.route.table.RouteTable;

import java.util.Map;

public class UtilimplRouteTable implements RouteTable {

    @Override
    public void handle(Map<String, Class<?>> map) {
        map.put("college://app/isPrivacyAgreed", GetIsAgreePrivacyServiceProvider.class);
        map.put("college://login/isCheckedPrivacy", LoginPrivacyAgreeServiceProvider.class);
        map.put("college://app/getSystemInfo", GetSystemInfoServiceProvider.class);
        map.put("college://app/agreePrivacy", SetAgreePrivacyServiceProvider.class);
        map.put("college://app/clearCookie", ClearCookieProvider.class);
        map.put("college://login/setPrivacyChecked", LoginPrivacyCheckServiceProvider.class);
        map.put("college://app/getCookie", GetCookieProvider.class);
        map.put("college://app/exit", AppExitServiceProvider.class);
        map.put("college://app/setCookie", SetCookieProvider.class);
        map.put("college://app/canIUse", CheckRouteServiceProvider.class);
        map.put("college://wb_college/browser", OpenBrowserServiceProvider.class);
        map.put("college://app/isForeground", CheckAppForeground.class);
    }
}

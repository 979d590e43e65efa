package com.dortefen.mis.router.apt;

import com.dortefen.college.collegeloginimpl.kit.activities.LoginActivity;
import com.dortefen.college.collegeloginimpl.lib.reposityImp.LoginServiceImp;
import com.dortefen.college.collegeloginimpl.provider.LoginDataServiceProvider;
import com.dortefen.college.collegeloginimpl.provider.LoginDeleteAccountProvider;
import com.dortefen.college.collegeloginimpl.provider.LoginGetSMSProvider;
import com.dortefen.college.collegeloginimpl.provider.LoginServiceProvider;
import com.dortefen.college.collegeloginimpl.provider.LoginStatusService;
import com.dortefen.college.collegeloginimpl.provider.LoginStatusServiceProvider;
import com.dortefen.college.collegeloginimpl.provider.LoginUsePassProvider;
import com.dortefen.college.collegeloginimpl.provider.LoginUseSMSProvider;
import com.dortefen.college.collegeloginimpl.provider.LoginUseWChat;
import com.dortefen.college.collegeloginimpl.provider.LogoutServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.table.RouteTable;

import java.util.Map;

public class CollegeloginimplRouteTable implements RouteTable {

    @Override
    public void handle(Map<String, Class<?>> map) {
        // The loginStatus key maps to LoginStatusService while isLogin maps to
        // LoginStatusServiceProvider, so these two keys resolve to different classes.
        map.put("college://login/loginStatus", LoginStatusService.class);
        map.put("college://login/isLogin", LoginStatusServiceProvider.class);
        map.put("college://login/offAccount", LoginDeleteAccountProvider.class);
        map.put("college://login/logout", LogoutServiceProvider.class);
        map.put("college://login/loginPage", LoginServiceProvider.class);
        map.put("college://login/loginData", LoginDataServiceProvider.class);
        map.put("college://login/loginWithPwd", LoginUsePassProvider.class);
        map.put("college://login/useWChat", LoginUseWChat.class);
        map.put("college://login/loginWithVerificationCode", LoginUseSMSProvider.class);
        // Path-style keys such as this one share the map with the URI keys. If another table puts
        // the same string later, Map.put replaces the class stored here.
        map.put("/college/loginService", LoginServiceImp.class);
        map.put("/login/mainpage", LoginActivity.class);
        map.put("college://login/fetchVerificationCode", LoginGetSMSProvider.class);
    }
}

package com.dortefen.mis.router.apt;

import com.valmevio.collegernimpl.kit.activities.CollegeActivity;
import com.valmevio.collegernimpl.kit.activities.CollegeDebugActivity;
import com.valmevio.collegernimpl.kit.activities.CollegeTestActivity;
import com.valmevio.collegernimpl.provider.ClearCookieProvider;
import com.valmevio.collegernimpl.provider.CollegeDialogProvider;
import com.valmevio.collegernimpl.provider.CollegeInitParamsProvider;
import com.valmevio.collegernimpl.provider.CollegeLoadingService;
import com.valmevio.collegernimpl.provider.ControlRNContainer;
import com.valmevio.collegernimpl.provider.ExceptionKitProvider;
import com.valmevio.collegernimpl.provider.NativeExceptionProvider;
import com.valmevio.collegernimpl.provider.ReloadRNContainerProvider;
import com.valmevio.collegernimpl.provider.WubaContainerProvider;
import com.dortefen.mobile.middle.mis.base.route.table.RouteTable;

import java.util.Map;

public class CollegernimplRouteTable implements RouteTable {

    @Override
    public void handle(Map<String, Class<?>> map) {
        map.put("college://rn/Loading", CollegeLoadingService.class);
        map.put("/rn/main", CollegeActivity.class);
        map.put("college://app/handleException", NativeExceptionProvider.class);
        map.put("/rn/test", CollegeTestActivity.class);
        map.put("college://rn/loadRNContainer", ReloadRNContainerProvider.class);
        map.put("college://rn/getProtocol", CollegeInitParamsProvider.class);
        map.put("college://rn/clearAllCookie", ClearCookieProvider.class);
        map.put("college://rn/ReactContainer", ControlRNContainer.class);
        map.put("college://core/RN", WubaContainerProvider.class);
        map.put("/rn/debug", CollegeDebugActivity.class);
        map.put("college://rn/errorScreen", ExceptionKitProvider.class);
        map.put("college://rn/Dialog", CollegeDialogProvider.class);
    }
}

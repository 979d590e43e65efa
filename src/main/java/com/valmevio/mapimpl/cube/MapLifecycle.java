/*
 * Initialises the Baidu map SDK with the application when the app starts. The exit and login
 * handlers only pass the event on to the base class.
 */
package com.valmevio.mapimpl.cube;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.dortefen.androidcomponent.event.AppExitEvent;
import com.dortefen.androidcomponent.event.AppStartEvent;
import com.dortefen.androidcomponent.event.LoginEvent;
import com.dortefen.androidcomponent.subscribeevent.SubScribeService;

public class MapLifecycle extends SubScribeService {
    @Override
    public void onAppCreate(AppStartEvent event) {
        super.onAppCreate(event);
        //初始化地图sdk
        SDKInitializer.initialize(event.getApplication());
        // Sets the SDK's coordinate type to BD09LL, Baidu's latitude/longitude system, right after
        // initialize.
        SDKInitializer.setCoordType(CoordType.BD09LL);
    }

    @Override
    public void onAppExit(AppExitEvent event) {
        super.onAppExit(event);
    }

    @Override
    public void onLogin(LoginEvent event) {
        super.onLogin(event);
    }
}

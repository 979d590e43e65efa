/*
 * Sets up the upload library when the app starts. It sets WUploadManager's global API host from
 * WosUploadClient.testDomain and then initialises the manager with the application; on exit it
 * only calls super.
 */
package com.dortefen.college.fileuploadimpl.cube;

import com.dortefen.androidcomponent.event.AppExitEvent;
import com.dortefen.androidcomponent.event.AppStartEvent;
import com.dortefen.androidcomponent.subscribeevent.SubScribeService;
import com.dortefen.college.fileuploadimpl.lib.expose.WosUploadClient;
import com.dortefen.wos.WUploadManager;

public class WBFileUploadLifecycle extends SubScribeService {

    @Override
    public void onAppCreate(AppStartEvent appStartEvent) {
        super.onAppCreate(appStartEvent);
        // The host is set before init runs, so it is already in place when the manager starts.
        WUploadManager.setGlobalApiHost(WosUploadClient.testDomain);
        WUploadManager.get().init(appStartEvent.getApplication(), true);
    }

    @Override
    public void onAppExit(AppExitEvent appExitEvent) {
        super.onAppExit(appExitEvent);
    }
}

/*
 * Subscribes the storage module to app lifecycle events; app start does nothing here, and app exit
 * only runs the parent's exit handling.
 */
package com.valmevio.datastorageimpl.cube;

import com.dortefen.androidcomponent.event.AppExitEvent;
import com.dortefen.androidcomponent.event.AppStartEvent;
import com.dortefen.androidcomponent.subscribeevent.SubScribeService;

public class WBDBStorageLifecycle extends SubScribeService {

    @Override
    public void onAppCreate(AppStartEvent event) {
    }

    @Override
    public void onAppExit(AppExitEvent event) {
        super.onAppExit(event);
    }
}

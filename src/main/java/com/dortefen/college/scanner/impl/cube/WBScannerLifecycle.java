/*
 * Subscribes the scanner module to app lifecycle events. Creation only prints a trace line to
 * standard output, and exit passes straight to the base subscriber's handling.
 */
package com.dortefen.college.scanner.impl.cube;

import com.dortefen.androidcomponent.event.AppExitEvent;
import com.dortefen.androidcomponent.event.AppStartEvent;
import com.dortefen.androidcomponent.subscribeevent.SubScribeService;

/**
 * desc：scanner 生命周期监听
 */
public class WBScannerLifecycle extends SubScribeService {
    @Override
    public void onAppCreate(AppStartEvent event) {
        System.out.println("WBScannerLifecycle.onAppCreate");
    }


    @Override
    public void onAppExit(AppExitEvent event) {
        super.onAppExit(event);

    }

}

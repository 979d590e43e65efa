/*
 * Event that carries the Application at app start, read back through getApplication.
 */
package com.dortefen.androidcomponent.event;

import android.app.Application;

/**
 * APP 启动事件
 */
public class AppStartEvent {

    private Application application;

    public AppStartEvent(Application app) {
     this.application = app;
    }

    public Application getApplication() {
        return application;
    }
}

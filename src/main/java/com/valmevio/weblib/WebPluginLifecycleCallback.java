/*
 * Component lifecycle delegate bound to a named process. Its only work is starting
 * ToolProcessService when the application is created. Every other lifecycle hook is empty, and
 * getKey and getTag both return null.
 */
package com.valmevio.weblib;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

import com.valmevio.weblib.service.ToolProcessService;
import com.dortefen.androidcomponent.core.ProcessAnnotation;
import com.dortefen.androidcomponent.lifecycle.ComponentLifeCycleDelegate;

@ProcessAnnotation(processName = "com.dortefen.crm")
public class WebPluginLifecycleCallback implements ComponentLifeCycleDelegate {
    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getTag() {
        return null;
    }

    @Override
    public void onAppCreate(Application application, String s) {
        // Explicit intent naming the service class, built from the Application context that was
        // passed in.
        Intent intent = new Intent(application, ToolProcessService.class);
        application.startService(intent);
    }

    @Override
    public void onTerminate(Application application, String s) {

    }

    @Override
    public void onConfigurationChanged(Application application, String s, Configuration configuration) {

    }

    @Override
    public void onLowMemory(Application application, String s) {

    }

    @Override
    public void onTrimMemory(Application application, String s, int i) {

    }
}

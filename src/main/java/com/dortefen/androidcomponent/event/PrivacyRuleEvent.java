/*
 * Event that carries the Application, read back through getApplication, and no other data.
 */
package com.dortefen.androidcomponent.event;

import android.app.Application;

public class PrivacyRuleEvent {

    private Application application;

    public PrivacyRuleEvent(Application app) {
        this.application = app;
    }

    public Application getApplication() {
        return application;
    }
}

/*
 * Event type with no data, signalling that the app is exiting.
 */
package com.dortefen.androidcomponent.event;

public class AppExitEvent {
    //退出app
    public AppExitEvent() {
    }
}

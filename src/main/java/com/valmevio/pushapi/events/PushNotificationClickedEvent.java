/*
 * Read-only holder for a clicked notification's target, action and data, which
 * PushRouterDistribution posts through SystemServer when routing to a page is not possible.
 */
package com.valmevio.pushapi.events;

public class PushNotificationClickedEvent {
    private String target;
    private String action;
    private String data;

    public PushNotificationClickedEvent(String target, String action, String data) {
        this.target = target;
        this.action = action;
        this.data = data;
    }

    public String getTarget() {
        return target;
    }

    public String getAction() {
        return action;
    }

    public String getData() {
        return data;
    }
}

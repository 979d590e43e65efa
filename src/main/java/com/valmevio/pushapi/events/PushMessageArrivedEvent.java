/*
 * Read-only holder for a pass-through push message's target, action and data, where data is the
 * JSON text built by PushEventProcessor before posting through SystemServer.
 */
package com.valmevio.pushapi.events;

public class PushMessageArrivedEvent {
    private String target;
    private String action;
    private String data;

    public PushMessageArrivedEvent(String target, String action, String data) {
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

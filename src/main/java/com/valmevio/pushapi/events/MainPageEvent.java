/*
 * Event object carrying a page name, which defaults to "main" when built without arguments.
 */
package com.valmevio.pushapi.events;

public class MainPageEvent {
    private String page = "main";

    public MainPageEvent() {
    }

    public MainPageEvent(String page) {
        this.page = page;
    }
}

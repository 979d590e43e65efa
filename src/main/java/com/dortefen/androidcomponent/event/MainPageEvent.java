/*
 * Event type with no data, asking to return to the main page.
 */
package com.dortefen.androidcomponent.event;

public class MainPageEvent {
    //退出app当前页面回到首页
    public MainPageEvent() {
    }
}

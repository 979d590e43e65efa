/*
 * Event type with no data, signalling logout.
 */
package com.dortefen.androidcomponent.event;

public class LoginOutEvent {
    //登出
    public LoginOutEvent() {
    }
}

/*
 * Login event carrying a user id and a ppu string; the no-argument constructor leaves both null.
 */
package com.dortefen.androidcomponent.event;

/**
 * 当前登入事件
 */
public class LoginEvent {
    private String userId;
    private String ppu;

    public LoginEvent(String userId, String ppu) {
        this.userId = userId;
        this.ppu = ppu;
    }

    public LoginEvent() {

    }

    public String getUserId() {
        return userId;
    }

    public String getPpu() {
        return ppu;
    }
}

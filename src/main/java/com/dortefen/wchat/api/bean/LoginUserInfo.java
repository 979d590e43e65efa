/*
 * Immutable login identity; finishLogin sends userId and userSource as user_id and source, and
 * sends a null imToken or deviceId as an empty string.
 */
package com.dortefen.wchat.api.bean;

/**
 * 登录用户：id、来源、IM token 与设备 id。
 */
public class LoginUserInfo {
    public final String userId;
    public final int userSource;
    public final String imToken;
    public final String deviceId;

    public LoginUserInfo(String userId, int userSource, String imToken, String deviceId) {
        this.userId = userId;
        this.userSource = userSource;
        this.imToken = imToken;
        this.deviceId = deviceId;
    }
}

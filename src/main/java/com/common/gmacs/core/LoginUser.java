/*
 * Holds the values used to sign a user in; the constructor sets all four public, mutable fields.
 */
package com.common.gmacs.core;

/**
 * 要登录的用户：id、来源、设备 id 与 IM token。
 */
public class LoginUser {
    public String userId;
    public int userSource;
    public String deviceId;
    public String imToken;

    public LoginUser(String userId, int userSource, String deviceId, String imToken) {
        this.userId = userId;
        this.userSource = userSource;
        this.deviceId = deviceId;
        this.imToken = imToken;
    }
}

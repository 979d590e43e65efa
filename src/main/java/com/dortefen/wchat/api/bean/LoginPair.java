/*
 * Pairs an engine instance with the user to log in on it; loginBatch begins and then finishes each
 * pair's login in array order.
 */
package com.dortefen.wchat.api.bean;

import com.dortefen.wchat.api.internal.ClientInternal;

/**
 * 一个引擎实例与要在其上登录的用户。
 */
public class LoginPair {
    public final ClientInternal clientInternal;
    public final LoginUserInfo loginUserInfo;

    public LoginPair(ClientInternal clientInternal, LoginUserInfo loginUserInfo) {
        this.clientInternal = clientInternal;
        this.loginUserInfo = loginUserInfo;
    }
}

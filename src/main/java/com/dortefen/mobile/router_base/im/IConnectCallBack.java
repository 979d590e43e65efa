/*
 * Callback with three outcomes: success, an error carrying an integer code, or an incorrect token.
 */
package com.dortefen.mobile.router_base.im;

/**
 * <p>
 * Description: 用于返回im 连接的标识
 */
public interface IConnectCallBack {

    void onConnectSuccess();

    void onConnectError(int errorCode);

    void onTokenIncorrect();
}

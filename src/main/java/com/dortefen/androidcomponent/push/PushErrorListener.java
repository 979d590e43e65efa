package com.dortefen.androidcomponent.push;

/**
 * 推送服务error监听
 */
public interface PushErrorListener {
    /**
     * 推送服务error
     * @param code
     * @param message
     */
    void onError(int code, String message);
}

/*
 * Declares the client session surface. It covers login and logout, connection and login status
 * with paired register and remove listener methods, the logged-in user's profile, and client
 * config. It also covers an extension value, a smart id and global search.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.clientconfig.ClientConfig;
import com.common.gmacs.parse.contact.Contact;

/**
 * 登录、连接状态、登录用户资料与全局搜索。
 */
public interface IClientManager {

    void loginAsync(String userId, int userSource, String deviceId, String imToken, ClientManager.CallBack callBack);

    void logoutAsync(ClientManager.CallBack callBack);

    boolean isLoggedIn();

    int getConnectionStatus();

    /**
     * Each register or add method has a matching remove method, and a listener is removed by
     * passing the same instance.
     */
    void regConnectListener(ClientManager.ConnectListener listener);

    void unRegConnectListener(ClientManager.ConnectListener listener);

    void addLoginStatusListener(ClientManager.LoginStatusListener listener);

    void removeLoginStatusListener(ClientManager.LoginStatusListener listener);

    void addLoginUserInfoListener(ClientManager.LoginUserInfoListener listener);

    void removeLoginUserInfoListener(ClientManager.LoginUserInfoListener listener);

    /**
     * 重新拉取登录用户资料，结果通过 LoginUserInfoListener 通知。
     */
    void getLoginUserInfo(String userId, int userSource);

    /**
     * 已缓存的登录用户资料，没有时为 null。
     */
    Contact getCachedLoginUserInfo();

    /**
     * 返回已缓存的客户端配置（可能为 null），并在后台刷新。
     */
    ClientConfig getClientConfig();

    long getExtendAbility();

    void setExtendAbility(long extendAbility);

    String getSmartId();

    void setSmartId(String smartId);

    void globalSearch(String keyword, int requestId, int limit, ClientManager.SearchResultCb callback);
}

/*
 * Holds the settings a client is created with: an app id fixed by the constructor, plus a client
 * type, a console-log switch and a recent-talk limit that setters can change.
 */
package com.common.gmacs.core;

/**
 * 创建 WChatClient 的选项。
 */
public class SDKOptions {

    private final String appId;
    private String clientType = "";
    private boolean consoleLogEnable;
    /**
     * Defaults to 500; setTalkLimit stores any int as given, zero or negative included, with no
     * range check.
     */
    private int talkLimit = 500;

    public SDKOptions(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public boolean isConsoleLogEnable() {
        return consoleLogEnable;
    }

    public void setConsoleLogEnable(boolean consoleLogEnable) {
        this.consoleLogEnable = consoleLogEnable;
    }

    /**
     * 最近会话最多保留的数量。
     */
    public int getTalkLimit() {
        return talkLimit;
    }

    public void setTalkLimit(int talkLimit) {
        this.talkLimit = talkLimit;
    }
}

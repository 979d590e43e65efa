package com.dortefen.wbpush;

/**
 * Settings handed to Push.initPush. Each setter returns this, so a config is built in one chain.
 */
public class PushConfig {
    private String appId;
    private String appKey;
    private String appPn;
    private boolean enableLog;
    private boolean onlineEnvironment = true;
    private boolean enableJump;

    public PushConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public PushConfig setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public PushConfig setAppPn(String appPn) {
        this.appPn = appPn;
        return this;
    }

    public PushConfig setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
        return this;
    }

    public PushConfig setOnlineEnvironment(boolean onlineEnvironment) {
        this.onlineEnvironment = onlineEnvironment;
        return this;
    }

    /**
     * With jump enabled, a click on a push notification also brings the app's launch activity
     * forward (it is started if the app is not running).
     */
    public PushConfig setEnableJump(boolean enableJump) {
        this.enableJump = enableJump;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppPn() {
        return appPn;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    public boolean isOnlineEnvironment() {
        return onlineEnvironment;
    }

    public boolean isEnableJump() {
        return enableJump;
    }
}

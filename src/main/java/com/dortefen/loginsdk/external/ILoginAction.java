package com.dortefen.loginsdk.external;

/**
 * Receives the SDK's client action logs, handed in through LoginConfig.setLoginActionLog.
 */
public interface ILoginAction {
    void writeActionLog(String action, String content, String... tags);
}

package com.dortefen.loginsdk.external;

/**
 * The app's logger, handed to the SDK through LoginConfig.setLogger.
 */
public interface ILogger {
    void setTag(String tag);

    void log(String msg);

    void log(String msg, Throwable throwable);
}

package com.dortefen.rn.config;

/**
 * Where the SDK's trace log goes.
 */
public interface IWubaRNLogHandler {
    void writeLog(Class<?> clazz, Object... args);
}

/*
 * Forwards each call to the wrapped logger; a call with a throwable passes only its string form,
 * as in "msg : java.io.IOException: x", and the stack trace is not passed on.
 */
package com.dortefen.loginsdk.log;

import com.dortefen.loginsdk.external.ILogger;

/**
 * Log level 1: passes messages on without their stack traces.
 */
public class DebugLoggerWrapper implements ILogger {
    protected final ILogger logger;

    public DebugLoggerWrapper(ILogger logger) {
        this.logger = logger;
    }

    @Override
    public void setTag(String tag) {
        logger.setTag(tag);
    }

    @Override
    public void log(String msg) {
        logger.log(msg);
    }

    @Override
    public void log(String msg, Throwable throwable) {
        // A null throwable leaves the message unchanged.
        logger.log(throwable == null ? msg : msg + " : " + throwable);
    }
}

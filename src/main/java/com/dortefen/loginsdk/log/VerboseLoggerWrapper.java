package com.dortefen.loginsdk.log;

import com.dortefen.loginsdk.external.ILogger;

/**
 * Log level 2: passes messages on with their stack traces.
 */
public class VerboseLoggerWrapper extends DebugLoggerWrapper {

    public VerboseLoggerWrapper(ILogger logger) {
        super(logger);
    }

    @Override
    public void log(String msg, Throwable throwable) {
        logger.log(msg, throwable);
    }
}

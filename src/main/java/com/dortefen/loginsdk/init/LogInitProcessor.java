/*
 * Sets up LOGGER from the config's log level. Level 0 turns Android log output off. Level 1 wraps
 * the logger in DebugLoggerWrapper and level 2 in VerboseLoggerWrapper. Any other nonzero level
 * turns output on but leaves LOGGER's current logger unchanged.
 */
package com.dortefen.loginsdk.init;

import com.dortefen.loginsdk.external.ILogger;
import com.dortefen.loginsdk.external.LoginSdk;
import com.dortefen.loginsdk.log.DebugLoggerWrapper;
import com.dortefen.loginsdk.log.DefaultLogger;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.log.VerboseLoggerWrapper;

public final class LogInitProcessor extends BaseInitProcessor {


    public LogInitProcessor(LoginSdk.LoginConfig config) {
        super(config, false);
    }

    @Override
    protected void doInit() {
        try {

             LOGGER.IS_OUTPUT_ANDROID_LOG = config.getLogLevel() != 0;

            if (LOGGER.IS_OUTPUT_ANDROID_LOG) {
                ILogger logger = config.getLogger();
                // Falls back to DefaultLogger when the config gives no logger.
                if (logger == null) {
                    logger = new DefaultLogger();
                }
                switch (config.getLogLevel()) {
                    case 1:
                        LOGGER.setLogger(new DebugLoggerWrapper(logger));
                        break;
                    case 2:
                        LOGGER.setLogger(new VerboseLoggerWrapper(logger));
                        break;
                }
            }
            LOGGER.d(LOG_TAG, "InitLogProcessor init success");
        } catch (Exception e) {
            LOGGER.d(LOG_TAG, "InitLogProcessor init error", e);
        }
    }
}

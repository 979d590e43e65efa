/*
 * Runs through the executor and initializes RegisterRecorder, InternalConfigLoader and
 * SessionInitializer in that order. If one step throws, the steps after it are skipped and the
 * error is only logged.
 */
package com.dortefen.loginsdk.init;

import com.dortefen.loginsdk.storage.register.dao.RegisterRecorder;
import com.dortefen.loginsdk.external.LoginSdk;
import com.dortefen.loginsdk.internal.InternalConfigLoader;
import com.dortefen.loginsdk.internal.SessionInitializer;
import com.dortefen.loginsdk.log.LOGGER;

public class PreferenceInitProcessor extends BaseInitProcessor {


    public PreferenceInitProcessor(LoginSdk.LoginConfig config) {
        super(config, true);
    }

    @Override
    protected void doInit() {
        try {
            RegisterRecorder.init();

            InternalConfigLoader.load();

            SessionInitializer.init();

            LOGGER.d(LOG_TAG, "InitPreferenceProcessor init success");
        } catch (Exception e) {
            LOGGER.d(LOG_TAG, "InitPreferenceProcessor init error", e);
        }
    }
}

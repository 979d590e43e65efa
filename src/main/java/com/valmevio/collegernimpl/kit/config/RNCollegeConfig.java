/*
 * Supplies the framework's configuration with this module's header, common-info and action-log
 * handlers, each built as a new instance whenever the overridden factory method is called.
 */
package com.valmevio.collegernimpl.kit.config;

import com.valmevio.collegernimpl.kit.config.actionlog.WBRNCollegeActionLogHandler;
import com.dortefen.rn.config.IWubaActionLogHandler;
import com.dortefen.rn.config.IWubaRNCommonInfoHandler;
import com.dortefen.rn.config.IWubaRNHeaderHandler;
import com.dortefen.rn.config.IWubaRNNetHandler;
import com.dortefen.rn.config.WubaRNConfig;

/**
 * rn初始化参数
 */
public class RNCollegeConfig extends WubaRNConfig {
    @Override
    protected IWubaRNNetHandler createNetHandler() {
        return null;
    }

    @Override
    protected IWubaRNHeaderHandler createHeaderHandler() {
        // Headers come from RNCollegeHeaderHandler, which adds none for any URL.
        return new RNCollegeHeaderHandler();
    }

    @Override
    protected IWubaRNCommonInfoHandler createCommonInfoHandler() {
        return new RNCollegeGeneralInfoHandler();
    }

    @Override
    protected IWubaActionLogHandler createActionLogHandler() {
        return new WBRNCollegeActionLogHandler();
    }
}

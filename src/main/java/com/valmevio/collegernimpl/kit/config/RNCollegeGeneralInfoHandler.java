/*
 * Answers the framework's app-info requests with a fixed version string and a null device
 * identifier.
 */
package com.valmevio.collegernimpl.kit.config;

import com.dortefen.rn.config.IWubaRNCommonInfoHandler;

public class RNCollegeGeneralInfoHandler implements IWubaRNCommonInfoHandler {
    @Override
    public String getAppVersionCodeStr() {
        return "10.0.0";
    }

    @Override
    public String getImeiStr() {
        return null;
    }
}

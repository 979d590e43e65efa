package com.dortefen.rn.config;

/**
 * App facts the SDK sends with its requests.
 */
public interface IWubaRNCommonInfoHandler {
    String getAppVersionCodeStr();

    String getImeiStr();
}

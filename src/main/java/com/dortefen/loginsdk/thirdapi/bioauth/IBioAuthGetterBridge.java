package com.dortefen.loginsdk.thirdapi.bioauth;

/**
 * The passport addresses the biometric module talks to.
 */
public interface IBioAuthGetterBridge {
    String getVerifyUrl();

    String getAuthkeyUrl();

    String getASKUrl();

    String getSupportUrl();

    String getOpenUrl();
}

package com.dortefen.loginsdk.thirdapi;

/**
 * End of a third-party login started from a page.
 */
public interface IThirdLoginCallback {
    void onFinish(boolean result, String errorMessage);
}

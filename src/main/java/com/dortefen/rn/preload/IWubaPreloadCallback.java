/*
 * Reports a preload's outcome: success, or failure with an error message.
 */
package com.dortefen.rn.preload;

/**
 * Result of WubaRNPreload.applyPreload.
 */
public interface IWubaPreloadCallback {
    void onPreloadSuccess();

    void onPreloadFailed(String errMsg);
}

package com.dortefen.rn.debug;

import android.content.Context;

/**
 * Gets the exceptions of RN pages (protocol errors, load and update failures, JS and native module
 * errors); the app supplies it through WubaRNManager.Initiater.
 */
public interface WubaRNExceptionHandler {
    void handleException(Context context, Throwable exception);
}

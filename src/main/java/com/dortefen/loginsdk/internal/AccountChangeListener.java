package com.dortefen.loginsdk.internal;

import com.dortefen.loginsdk.model.PassportCommonBean;

/**
 * Told when the logged-in account changes; override what is needed.
 */
public abstract class AccountChangeListener {

    public void onPhoneLoginFinished(boolean result, String source, PassportCommonBean bean) {
    }

    public void onLoginFinished(boolean result, String source, PassportCommonBean bean) {
    }

    public void onAccountSwitched(boolean result, String source, PassportCommonBean bean) {
    }
}

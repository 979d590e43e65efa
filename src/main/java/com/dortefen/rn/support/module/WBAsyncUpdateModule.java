/*
 * Bridges the bundle async-update lifecycle to JavaScript. The three on* methods register a JS
 * callback with the shared AsyncUpdateCallbackHolder singleton for the check, ready and failed
 * events, each keyed by this module's fragment id. applyUpdate reloads the bundle through the RN
 * trigger found for the module's fragment.
 */
package com.dortefen.rn.support.module;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactMethod;
import com.dortefen.rn.IWubaRNTrigger;
import com.dortefen.rn.WubaRNTrigger;
import com.dortefen.rn.base.ReactApplicationContextWrapper;
import com.dortefen.rn.base.WubaReactContextBaseJavaModule;
import com.dortefen.rn.common.asyncupdate.AsyncUpdateCallbackHolder;

public class WBAsyncUpdateModule extends WubaReactContextBaseJavaModule {
    public WBAsyncUpdateModule(ReactApplicationContextWrapper reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void onCheckForUpdate(Callback callback) {
        // Passing the fragment id ties the callback to the page that hosts this module; the third
        // argument is always passed as null.
        AsyncUpdateCallbackHolder.getInstance().onCheckForUpdate(getFragmentId(), callback, null);
    }

    @ReactMethod
    public void onUpdateReady(Callback callback) {
        AsyncUpdateCallbackHolder.getInstance().onUpdateReady(getFragmentId(), callback, null);
    }

    @ReactMethod
    public void onUpdateFailed(Callback callback) {
        AsyncUpdateCallbackHolder.getInstance().onUpdateFailed(getFragmentId(), callback, null);
    }

    @ReactMethod
    public void applyUpdate() {
        IWubaRNTrigger rnTrigger = WubaRNTrigger.get(getFragment());
        // When no trigger is found for the fragment, applyUpdate does nothing and JS gets no
        // signal.
        if (rnTrigger != null) {
            rnTrigger.reloadBundle();
        }
    }
}

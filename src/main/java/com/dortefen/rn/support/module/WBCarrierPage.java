/*
 * Exposes one JS method that hides the host page's loading indicator.
 */
package com.dortefen.rn.support.module;

import androidx.fragment.app.Fragment;

import com.facebook.react.bridge.ReactMethod;
import com.dortefen.rn.base.ReactApplicationContextWrapper;
import com.dortefen.rn.base.WubaReactContextBaseJavaModule;
import com.dortefen.rn.common.RNCommonFragmentDelegate;
import com.dortefen.rn.common.vector.IWubaRNVector;

public class WBCarrierPage extends WubaReactContextBaseJavaModule {

    public WBCarrierPage(ReactApplicationContextWrapper reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void dismissDelayLoading() {
        // A fragment delegate, when present, takes precedence, and the method returns after
        // dismissing through its real fragment. Otherwise the fragment itself is used only if it
        // implements IWubaRNVector; any other fragment, or null, is ignored.
        RNCommonFragmentDelegate fragmentDelegate = getFragmentDelegate();
        if (fragmentDelegate != null) {
            fragmentDelegate.getRealFragment().dismissLoading();
            return;
        }
        final Fragment fragment = getFragment();
        if (fragment instanceof IWubaRNVector) {
            ((IWubaRNVector) fragment).dismissLoading();
        }
    }

}

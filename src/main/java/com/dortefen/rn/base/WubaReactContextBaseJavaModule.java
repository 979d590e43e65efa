/*
 * Base native module that keeps the ReactApplicationContextWrapper its package built and registers
 * for host lifecycle and activity events with empty default handlers. The wrapper's fragment id is
 * the key for asking WubaRNManager for the page's fragment, delegate and trigger, so a module acts
 * on the page it was created for. Events reach JS through the device event emitter on the wrapped
 * real context.
 */
package com.dortefen.rn.base;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dortefen.rn.IWubaRNTrigger;
import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.common.RNCommonFragmentDelegate;
import com.dortefen.rn.common.vector.IWubaRNVector;

public abstract class WubaReactContextBaseJavaModule extends ReactContextBaseJavaModule implements LifecycleEventListener, ActivityEventListener {

    private final ReactApplicationContextWrapper mReactApplicationContextWrapper;

    public WubaReactContextBaseJavaModule(ReactApplicationContextWrapper reactContext) {
        // The base class gets the real context; the wrapper is kept for its fragment id, bundle id
        // and real().
        super(reactContext.real());
        mReactApplicationContextWrapper = reactContext;
        // Registering here means every subclass gets these callbacks without its own registration.
        getReactApplicationContext().addLifecycleEventListener(this);
        getReactApplicationContext().addActivityEventListener(this);
    }

    @Override
    public String getName() {
        // The module is exposed to JS under the subclass's simple name, e.g. a class FooModule
        // appears as FooModule.
        return getClass().getSimpleName();
    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public boolean canOverrideExistingModule() {
        return WubaRNManager.getInstance().canOverrideExistingModule();
    }

    protected Activity getActivity() {
        Fragment fragment = getFragment();
        // A fragment that is not added may have no activity, so the context's current activity is
        // used instead.
        if (fragment != null && fragment.isAdded()) {
            return fragment.getActivity();
        }
        return getCurrentActivity();
    }

    protected int getFragmentId() {
        // Read from the wrapper on each call, so a later setFragmentId on the package is seen
        // here.
        return mReactApplicationContextWrapper.getFragmentId();
    }

    protected String getBundleId() {
        return mReactApplicationContextWrapper.getBundleID();
    }

    @Deprecated
    protected RNCommonFragmentDelegate getFragmentDelegate() {
        return WubaRNManager.getInstance().getRNCommonFragmentDelegateByFragmentId(getFragmentId());
    }

    protected Fragment getFragment() {
        return WubaRNManager.getInstance().getFragment(getFragmentId());
    }

    public IWubaRNTrigger getPageRNTrigger() {
        return WubaRNManager.getInstance().getPageRNTrigger(getFragmentId());
    }

    protected IWubaRNVector getWubaRNVector() {
        // The delegate's real fragment comes first; the fragment itself is checked for
        // IWubaRNVector only when no delegate exists. Returns null when neither applies.
        RNCommonFragmentDelegate delegate = getFragmentDelegate();
        if (delegate != null) {
            return delegate.getRealFragment();
        } else {
            Fragment fragment = getFragment();
            if (fragment instanceof IWubaRNVector) {
                return (IWubaRNVector) fragment;
            }
        }
        return null;
    }

    protected ReactApplicationContext getContext() {
        return this.mReactApplicationContextWrapper.real();
    }

    protected void sendEvent(String eventName, WritableMap params) {
        ReactApplicationContext reactApplicationContext = mReactApplicationContextWrapper.real();
        // Nothing is sent when the wrapped context is null.
        if (reactApplicationContext != null) {
            reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }
}

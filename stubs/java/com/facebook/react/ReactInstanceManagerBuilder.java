// Stand-in for React Native (com.facebook.react): the RN engine (JS runtime and native bridge,
// libreactnativejni/libjsc) cannot run on the JVM. This is the called part of its Java API over a
// small stand-in JS runtime (see bridge/CatalystInstanceImpl).
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.RedBoxHandler;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManagerBuilder {
    private final List<ReactPackage> mPackages = new ArrayList<>();
    private JSBundleLoader mJSBundleLoader;
    private String mJSMainModulePath;
    private Application mApplication;
    private boolean mUseDeveloperSupport;
    private LifecycleState mInitialLifecycleState;
    private NativeModuleCallExceptionHandler mNativeModuleCallExceptionHandler;
    private RedBoxHandler mRedBoxHandler;

    ReactInstanceManagerBuilder() {
    }

    public ReactInstanceManagerBuilder setJSBundleLoader(JSBundleLoader jsBundleLoader) {
        mJSBundleLoader = jsBundleLoader;
        return this;
    }

    public ReactInstanceManagerBuilder setJSMainModulePath(String jsMainModulePath) {
        mJSMainModulePath = jsMainModulePath;
        return this;
    }

    public ReactInstanceManagerBuilder addPackage(ReactPackage reactPackage) {
        mPackages.add(reactPackage);
        return this;
    }

    public ReactInstanceManagerBuilder addPackages(List<ReactPackage> reactPackages) {
        mPackages.addAll(reactPackages);
        return this;
    }

    public ReactInstanceManagerBuilder setApplication(Application application) {
        mApplication = application;
        return this;
    }

    public ReactInstanceManagerBuilder setUseDeveloperSupport(boolean useDeveloperSupport) {
        mUseDeveloperSupport = useDeveloperSupport;
        return this;
    }

    public ReactInstanceManagerBuilder setInitialLifecycleState(LifecycleState initialLifecycleState) {
        mInitialLifecycleState = initialLifecycleState;
        return this;
    }

    public ReactInstanceManagerBuilder setNativeModuleCallExceptionHandler(NativeModuleCallExceptionHandler handler) {
        mNativeModuleCallExceptionHandler = handler;
        return this;
    }

    public ReactInstanceManagerBuilder setRedBoxHandler(RedBoxHandler redBoxHandler) {
        mRedBoxHandler = redBoxHandler;
        return this;
    }

    /**
     * Unlike React Native, whose build also requires a current activity when the initial lifecycle
     * state is RESUMED, this stub takes no activity and so has no such check.
     */
    public ReactInstanceManager build() {
        if (mApplication == null) {
            throw new AssertionError("Application property has not been set with this builder");
        }
        if (!mUseDeveloperSupport && mJSBundleLoader == null) {
            throw new AssertionError("JS Bundle File or Asset URL has to be provided when dev support is disabled");
        }
        if (mJSMainModulePath == null && mJSBundleLoader == null) {
            throw new AssertionError("Either MainModulePath or JS Bundle File needs to be provided");
        }
        return new ReactInstanceManager(mApplication, mJSBundleLoader, mJSMainModulePath, mPackages,
                mUseDeveloperSupport, mInitialLifecycleState == null ? LifecycleState.BEFORE_CREATE : mInitialLifecycleState,
                mNativeModuleCallExceptionHandler, mRedBoxHandler);
    }
}

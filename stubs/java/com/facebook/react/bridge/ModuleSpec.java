// Stand-in for React Native (com.facebook.react): the RN engine (JS runtime and native bridge,
// libreactnativejni/libjsc) cannot run on the JVM. This is the called part of its Java API over a
// small stand-in JS runtime (see CatalystInstanceImpl).
package com.facebook.react.bridge;

import javax.inject.Provider;

public class ModuleSpec {
    private final Provider<? extends NativeModule> mProvider;
    private final String mClassName;

    public ModuleSpec(Provider<? extends NativeModule> provider, String className) {
        mProvider = provider;
        mClassName = className;
    }

    public String getClassName() {
        return mClassName;
    }

    public Provider<? extends NativeModule> getProvider() {
        return mProvider;
    }
}

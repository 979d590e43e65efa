// Stand-in for React Native (com.facebook.react): the RN engine (JS runtime and native bridge,
// libreactnativejni/libjsc) cannot run on the JVM. This is the called part of its Java API over a
// small stand-in JS runtime (see bridge/CatalystInstanceImpl).
package com.facebook.react.module.model;

public class ReactModuleInfo {
    private final String mName;
    private final String mClassName;

    public ReactModuleInfo(String name, String className) {
        mName = name;
        mClassName = className;
    }

    public String name() {
        return mName;
    }

    public String className() {
        return mClassName;
    }
}

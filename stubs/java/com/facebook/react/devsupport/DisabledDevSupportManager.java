// Stand-in for React Native (com.facebook.react): the RN engine (JS runtime and native bridge,
// libreactnativejni/libjsc) cannot run on the JVM. This is the called part of its Java API over a
// small stand-in JS runtime (see bridge/CatalystInstanceImpl).
package com.facebook.react.devsupport;

import com.facebook.react.devsupport.interfaces.DevSupportManager;

public class DisabledDevSupportManager implements DevSupportManager {
    @Override
    public void showNewJavaError(String message, Throwable e) {
    }

    @Override
    public void setDevSupportEnabled(boolean isDevSupportEnabled) {
    }

    @Override
    public boolean getDevSupportEnabled() {
        return false;
    }

    @Override
    public String getSourceUrl() {
        return null;
    }

    @Override
    public void handleReloadJS() {
    }

    @Override
    public void handleException(Exception e) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        throw new RuntimeException(e);
    }
}

// Stand-in for React Native (com.facebook.react): the RN engine (JS runtime and native bridge,
// libreactnativejni/libjsc) cannot run on the JVM. This is the called part of its Java API over a
// small stand-in JS runtime (see CatalystInstanceImpl).
package com.facebook.react.bridge;

public final class CallbackImpl implements Callback {
    private final JSInstance mJSInstance;
    private final int mCallbackId;
    private boolean mInvoked;

    public CallbackImpl(JSInstance jsInstance, int callbackId) {
        mJSInstance = jsInstance;
        mCallbackId = callbackId;
        mInvoked = false;
    }

    @Override
    public void invoke(Object... args) {
        if (mInvoked) {
            throw new RuntimeException("Illegal callback invocation from native module. This callback type only permits a single invocation from native code.");
        }
        mJSInstance.invokeCallback(mCallbackId, Arguments.fromJavaArgs(args));
        mInvoked = true;
    }
}

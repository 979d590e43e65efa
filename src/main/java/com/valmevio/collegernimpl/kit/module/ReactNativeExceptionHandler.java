package com.valmevio.collegernimpl.kit.module;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactMethod;
import com.valmevio.collegernimpl.kit.activities.DefaultErrorScreen;
import com.dortefen.rn.base.ReactApplicationContextWrapper;
import com.dortefen.rn.base.WubaReactContextBaseJavaModule;

/**
 * The native side of react-native-exception-handler: JS installs a default uncaught-exception
 * handler that sends the stack trace to its callback, then hands the crash to the app's
 * NativeExceptionHandlerIfc or, without one, opens the error screen.
 */
public class ReactNativeExceptionHandler extends WubaReactContextBaseJavaModule {

    private static Class<?> errorIntentTargetClass = DefaultErrorScreen.class;
    private static NativeExceptionHandlerIfc nativeExceptionHandler;

    private Callback callbackHolder;
    private Thread.UncaughtExceptionHandler originalHandler;

    public ReactNativeExceptionHandler(ReactApplicationContextWrapper reactContext) {
        super(reactContext);
    }

    public static void replaceErrorScreenActivityClass(Class<?> errorScreenActivityClass) {
        errorIntentTargetClass = errorScreenActivityClass;
    }

    public static void setNativeExceptionHandler(NativeExceptionHandlerIfc handler) {
        nativeExceptionHandler = handler;
    }

    /**
     * @param executeOriginalUncaughtExceptionHandler also run the handler that was there before
     * @param forceToQuit                             end the process after the error screen opened
     * @param customHandler                           gets the stack trace of each crash (once)
     */
    @ReactMethod
    public void setHandlerforNativeException(final boolean executeOriginalUncaughtExceptionHandler, final boolean forceToQuit,
                                             Callback customHandler) {
        callbackHolder = customHandler;
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                String stackTraceString = Log.getStackTraceString(throwable);
                if (callbackHolder != null) {
                    callbackHolder.invoke(stackTraceString);
                    callbackHolder = null;
                }
                if (nativeExceptionHandler != null) {
                    nativeExceptionHandler.handleNativeException(thread, throwable, originalHandler);
                    return;
                }
                Activity activity = getActivity();
                if (activity != null) {
                    Intent intent = new Intent(activity, errorIntentTargetClass);
                    intent.putExtra(DefaultErrorScreen.EXTRA_STACK_TRACE, stackTraceString);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                }
                if (executeOriginalUncaughtExceptionHandler && originalHandler != null) {
                    originalHandler.uncaughtException(thread, throwable);
                }
                if (forceToQuit) {
                    System.exit(0);
                }
            }
        });
    }
}

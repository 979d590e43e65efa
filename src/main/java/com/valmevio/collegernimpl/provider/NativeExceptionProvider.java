package com.valmevio.collegernimpl.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.valmevio.basekit.kit.basekit.BaseApplication;
import com.valmevio.collegernimpl.kit.activities.DefaultErrorScreen;
import com.valmevio.collegernimpl.kit.module.NativeExceptionHandlerIfc;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://app/handleException")
public class NativeExceptionProvider extends AbsServiceProvider {
    private static Class errorIntentTargetClass = DefaultErrorScreen.class;

    private Gson gson;
    /**
     * The default handler in place before this instance's latest install. It may itself be a
     * handler installed by an earlier call of this method.
     */
    private Thread.UncaughtExceptionHandler originalHandler;
    /**
     * Static and shared by all instances. While it is null, the handler falls back to launching
     * the error screen.
     */
    private static NativeExceptionHandlerIfc nativeExceptionHandler;
    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> map, IRequestCallBack requestCallBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity, map, requestCallBack, delegateCallBack);
        // Passing false skips the direct hand-off to the previous handler, so that handler is
        // reached only if nativeExceptionHandler forwards the crash to it.
        setHandlerForNativeException(false);
    }

    public void setHandlerForNativeException(final boolean useOriginalExceptionHandler) {
        // Captured before replacement so the new handler can still delegate. The handler reads
        // this field only when it fires, so a later call on the same instance changes what it
        // delegates to.
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                String exceptionContent = Log.getStackTraceString(throwable);
                HashMap<Object, Object> hashMap = new HashMap<>();
                hashMap.put("code",0);
                hashMap.put("message",exceptionContent);
                // The callback fires first, on the crashing thread, so the caller receives the
                // trace before any delegation or exit.
                callbackSuccess(hashMap);

                if (useOriginalExceptionHandler && originalHandler != null) {
                    originalHandler.uncaughtException(thread,throwable);
                    return;
                }

                if (nativeExceptionHandler != null) {
                    nativeExceptionHandler.handleNativeException(thread,throwable,originalHandler);
                } else {
                    Context context = BaseApplication.Companion.getApplication();
                    if (context == null) {
                        System.exit(0);
                    }
                    try {
                        Log.d(NativeExceptionProvider.class.getSimpleName(), "catch exception is");
                        PackageManager pm = context.getPackageManager();
                        if (pm != null) {
                            Intent intent = new Intent(context,DefaultErrorScreen.class);
                            // CLEAR_TASK together with NEW_TASK starts the error screen as the
                            // root of a fresh task and clears the old task's activities. NEW_TASK
                            // is required because an application context has no task of its own.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            // The process exits as soon as startActivity returns, so the crashing
                            // process does not continue.
                            System.exit(0);
                        }
                    } catch (Exception e) {
                        // A failure while launching is reported to the caller with code -1 and the
                        // exception message, and the handler then returns without exiting.
                        callbackFail(-1,e.getMessage());
                    }
                }

            }
        });

    }
}

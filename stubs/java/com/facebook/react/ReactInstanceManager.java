// Stand-in for React Native (com.facebook.react): the RN engine (JS runtime and native bridge,
// libreactnativejni/libjsc) cannot run on the JVM. This is the called part of its Java API over a
// small stand-in JS runtime (see bridge/CatalystInstanceImpl). As in RN, the context is built on a
// background thread and set up (modules, root views, listeners) on the UI thread.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.CatalystInstanceImpl;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JSCJavaScriptExecutorFactory;
import com.facebook.react.bridge.JavaScriptExecutorFactory;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.DevSupportManagerImpl;
import com.facebook.react.devsupport.DisabledDevSupportManager;
import com.facebook.react.devsupport.ReactInstanceDevHelper;
import com.facebook.react.devsupport.RedBoxHandler;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final List<ReactRootView> mAttachedRootViews = Collections.synchronizedList(new ArrayList<ReactRootView>());
    private LifecycleState mLifecycleState;
    private final JSBundleLoader mBundleLoader;
    private final String mJSMainModulePath;
    private final List<ReactPackage> mPackages;
    private final DevSupportManager mDevSupportManager;
    private final boolean mUseDeveloperSupport;
    private volatile ReactContext mCurrentReactContext;
    private final Context mApplicationContext;
    private DefaultHardwareBackBtnHandler mDefaultBackButtonImpl;
    private Activity mCurrentActivity;
    private final Collection<ReactInstanceEventListener> mReactInstanceEventListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mHasStartedCreatingInitialContext = false;
    private final NativeModuleCallExceptionHandler mNativeModuleCallExceptionHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    ReactInstanceManager(Context applicationContext, JSBundleLoader bundleLoader, String jsMainModulePath,
                         List<ReactPackage> packages, boolean useDeveloperSupport, LifecycleState initialLifecycleState,
                         NativeModuleCallExceptionHandler nativeModuleCallExceptionHandler, RedBoxHandler redBoxHandler) {
        mApplicationContext = applicationContext;
        mBundleLoader = bundleLoader;
        mJSMainModulePath = jsMainModulePath;
        mPackages = new ArrayList<>(packages);
        mUseDeveloperSupport = useDeveloperSupport;
        mLifecycleState = initialLifecycleState;
        mNativeModuleCallExceptionHandler = nativeModuleCallExceptionHandler;
        mDevSupportManager = useDeveloperSupport
                ? new DevSupportManagerImpl(applicationContext, new ReactInstanceDevHelper() {
            @Override
            public void onJSBundleLoadedFromServer(String sourceUrl, String cachedFile) {
                recreateReactContextInBackground(new JSCJavaScriptExecutorFactory("", ""),
                        JSBundleLoader.createCachedBundleFromNetworkLoader(sourceUrl, cachedFile));
            }
        }, jsMainModulePath, redBoxHandler)
                : new DisabledDevSupportManager();
    }

    public DevSupportManager getDevSupportManager() {
        return mDevSupportManager;
    }

    public boolean hasStartedCreatingInitialContext() {
        return mHasStartedCreatingInitialContext;
    }

    public void createReactContextInBackground() {
        if (mHasStartedCreatingInitialContext) {
            throw new AssertionError("createReactContextInBackground should only be called when creating the react "
                    + "application for the first time. When reloading JS, e.g. from a new file, explicitly "
                    + "use recreateReactContextInBackground");
        }
        mHasStartedCreatingInitialContext = true;
        recreateReactContextInBackgroundInner();
    }

    public void recreateReactContextInBackground() {
        mHasStartedCreatingInitialContext = true;
        recreateReactContextInBackgroundInner();
    }

    private void recreateReactContextInBackgroundInner() {
        UiThreadUtil.assertOnUiThread();
        // With developer support and a main module path set, this always hands over to
        // handleReloadJS. React Native first checks for an up-to-date cached bundle and whether
        // the packager is running, and can fall back to mBundleLoader.
        if (mUseDeveloperSupport && mJSMainModulePath != null) {
            mDevSupportManager.handleReloadJS();
            return;
        }
        recreateReactContextInBackground(new JSCJavaScriptExecutorFactory("", ""), mBundleLoader);
    }

    private void recreateReactContextInBackground(JavaScriptExecutorFactory jsExecutorFactory, final JSBundleLoader jsBundleLoader) {
        UiThreadUtil.assertOnUiThread();
        final ReactContext previous = mCurrentReactContext;
        if (previous != null) {
            tearDownReactContext(previous);
            mCurrentReactContext = null;
        }
        // Each call starts its own creation thread at once. React Native instead holds a request
        // made while a context is still being created, and runs it only after that creation ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ReactApplicationContext reactContext = createReactContext(jsBundleLoader);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setupReactContext(reactContext);
                        }
                    });
                } catch (final Exception e) {
                    // A creation failure goes to the app's NativeModuleCallExceptionHandler when
                    // one was given, else to the dev support manager, and is handled on the UI
                    // thread. React Native hands it to the dev support manager on the creation
                    // thread.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            exceptionHandler().handleException(e);
                        }
                    });
                }
            }
        }, "create_react_context").start();
    }

    private NativeModuleCallExceptionHandler exceptionHandler() {
        return mNativeModuleCallExceptionHandler != null ? mNativeModuleCallExceptionHandler : mDevSupportManager;
    }

    private ReactApplicationContext createReactContext(JSBundleLoader jsBundleLoader) {
        ReactApplicationContext reactContext = new ReactApplicationContext(mApplicationContext);
        List<NativeModule> coreModules = new ArrayList<>();
        coreModules.add(new DeviceEventManagerModule(reactContext, new DefaultHardwareBackBtnHandler() {
            @Override
            public void invokeDefaultOnBackPressed() {
                ReactInstanceManager.this.invokeDefaultOnBackPressed();
            }
        }));
        CatalystInstanceImpl catalystInstance = new CatalystInstanceImpl(reactContext, mPackages, coreModules,
                exceptionHandler(), jsBundleLoader);
        catalystInstance.runJSBundle();
        return reactContext;
    }

    private void setupReactContext(ReactApplicationContext reactContext) {
        mCurrentReactContext = reactContext;
        ((CatalystInstanceImpl) reactContext.getCatalystInstance()).initialize();
        if (mLifecycleState == LifecycleState.RESUMED && mCurrentActivity != null) {
            reactContext.onHostResume(mCurrentActivity);
        }
        synchronized (mAttachedRootViews) {
            for (ReactRootView rootView : mAttachedRootViews) {
                attachRootViewToInstance(rootView, reactContext);
            }
        }
        for (ReactInstanceEventListener listener : mReactInstanceEventListeners) {
            listener.onReactContextInitialized(reactContext);
        }
    }

    private void attachRootViewToInstance(ReactRootView rootView, ReactContext reactContext) {
        ((CatalystInstanceImpl) reactContext.getCatalystInstance())
                .runApplication(rootView, rootView.getJSModuleName(), rootView.getAppProperties());
    }

    private void tearDownReactContext(ReactContext reactContext) {
        if (mLifecycleState == LifecycleState.RESUMED) {
            reactContext.onHostPause();
        }
        synchronized (mAttachedRootViews) {
            for (ReactRootView rootView : mAttachedRootViews) {
                rootView.removeAllViews();
            }
        }
        reactContext.destroy();
    }

    public void attachRootView(ReactRootView rootView) {
        UiThreadUtil.assertOnUiThread();
        mAttachedRootViews.add(rootView);
        rootView.removeAllViews();
        ReactContext currentContext = mCurrentReactContext;
        if (currentContext != null) {
            attachRootViewToInstance(rootView, currentContext);
        }
    }

    public void detachRootView(ReactRootView rootView) {
        UiThreadUtil.assertOnUiThread();
        mAttachedRootViews.remove(rootView);
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mReactInstanceEventListeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mReactInstanceEventListeners.remove(listener);
    }

    public void onBackPressed() {
        UiThreadUtil.assertOnUiThread();
        ReactContext reactContext = mCurrentReactContext;
        if (reactContext == null) {
            invokeDefaultOnBackPressed();
        } else {
            reactContext.getNativeModule(DeviceEventManagerModule.class).emitHardwareBackPressed();
        }
    }

    private void invokeDefaultOnBackPressed() {
        UiThreadUtil.assertOnUiThread();
        if (mDefaultBackButtonImpl != null) {
            mDefaultBackButtonImpl.invokeDefaultOnBackPressed();
        }
    }

    public void onHostPause() {
        UiThreadUtil.assertOnUiThread();
        mDefaultBackButtonImpl = null;
        moveToBeforeResumeLifecycleState();
    }

    public void onHostPause(Activity activity) {
        if (mCurrentActivity != null && activity != mCurrentActivity) {
            throw new AssertionError("Pausing an activity that is not the current activity, this is incorrect! "
                    + "Current activity: " + mCurrentActivity.getClass().getSimpleName() + " "
                    + "Paused activity: " + activity.getClass().getSimpleName());
        }
        onHostPause();
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        UiThreadUtil.assertOnUiThread();
        mDefaultBackButtonImpl = defaultBackButtonImpl;
        onHostResume(activity);
    }

    public void onHostResume(Activity activity) {
        UiThreadUtil.assertOnUiThread();
        mCurrentActivity = activity;
        ReactContext currentContext = mCurrentReactContext;
        if (currentContext != null && (mLifecycleState != LifecycleState.RESUMED || currentContext.getCurrentActivity() != activity)) {
            currentContext.onHostResume(activity);
        }
        mLifecycleState = LifecycleState.RESUMED;
    }

    /**
     * Unlike React Native, this does not disable dev support when developer support is on.
     */
    public void onHostDestroy() {
        UiThreadUtil.assertOnUiThread();
        moveToBeforeCreateLifecycleState();
        mCurrentActivity = null;
    }

    public void onHostDestroy(Activity activity) {
        if (activity == mCurrentActivity) {
            onHostDestroy();
        }
    }

    /**
     * Unlike React Native, this does not disable dev support before tearing down the lifecycle
     * state and the current context.
     */
    public void destroy() {
        UiThreadUtil.assertOnUiThread();
        moveToBeforeCreateLifecycleState();
        ReactContext currentContext = mCurrentReactContext;
        if (currentContext != null) {
            currentContext.destroy();
            mCurrentReactContext = null;
        }
        mHasStartedCreatingInitialContext = false;
        mCurrentActivity = null;
    }

    private void moveToBeforeResumeLifecycleState() {
        ReactContext currentContext = mCurrentReactContext;
        if (currentContext != null && mLifecycleState == LifecycleState.RESUMED) {
            currentContext.onHostPause();
        }
        mLifecycleState = LifecycleState.BEFORE_RESUME;
    }

    private void moveToBeforeCreateLifecycleState() {
        ReactContext currentContext = mCurrentReactContext;
        if (currentContext != null) {
            if (mLifecycleState == LifecycleState.RESUMED) {
                currentContext.onHostPause();
            }
            currentContext.onHostDestroy();
        }
        mLifecycleState = LifecycleState.BEFORE_CREATE;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ReactContext currentContext = mCurrentReactContext;
        if (currentContext != null) {
            currentContext.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}

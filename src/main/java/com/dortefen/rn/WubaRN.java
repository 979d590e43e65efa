/*
 * Wraps one React Native ReactInstanceManager per instance. The constructor builds the manager
 * with the registered packages and a file loader for the core bundle. It then preloads that bundle
 * once the native library loads and debug mode is off. When the React context is initialized it is
 * stored and the PreloadListener is told; loadBuzBundle then injects JS globals and runs a
 * business bundle into the same instance, and start tags the packages and attaches a root view.
 * Failures are logged and sent through reportException, whose BeiDouBean is filled lazily from the
 * fragment matched by fragmentId.
 */
package com.dortefen.rn;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.RedBoxHandler;
import com.facebook.react.devsupport.interfaces.StackFrame;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.soloader.SoLoader;
import com.google.gson.Gson;
import com.swmansion.reanimated.ReanimatedPackage;
import com.dortefen.rn.base.WubaBaseReactPackage;
import com.dortefen.rn.common.RNPackageContainer;
import com.dortefen.rn.common.RNPackageExport;
import com.dortefen.rn.common.bean.BeiDouBean;
import com.dortefen.rn.common.bean.BundleInfo;
import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.net.WubaRNNetCenter;
import com.dortefen.rn.net.bean.BeiDouCollectRequest;
import com.dortefen.rn.performance.RNPerformanceBean;
import com.dortefen.rn.strategy.BundleFileManager;
import com.dortefen.rn.strategy.refs.RefCalatystInstance;
import com.dortefen.rn.strategy.refs.RefReactInstanceManager;
import com.dortefen.rn.strategy.refs.RefReactRootView;
import com.dortefen.rn.switcher.RNDebugSwitcher;
import com.dortefen.rx.RxDataManager;
import com.dortefen.rx.storage.KvCache;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class WubaRN {

    /**
     * Fallback JS main module path, used by both the constructor and buildReactInstanceManager
     * when the given name is null or empty.
     */
    private static final String DEFAULT_MODULE_NAME = "index.android";
    /**
     * Shared-preference key that loadRNSo sets to 1 when loading the native library fails and back
     * to 0 when it succeeds.
     */
    public static final String SO_ERROR_KEY = "rn.so.error";
    private final ReactInstanceManager reactInstanceManager;
    /**
     * ReactContext，供相关业务使用
     */
    private ReactContext reactContext;
    /**
     * Created lazily in buildReactInstanceManager and given to the builder both as red box handler
     * and as native module call exception handler.
     */
    private ExceptionHandler exceptionHandler;

    /**
     * Invoked by ExceptionHandler.handleException; may stay null, in which case errors are only
     * logged.
     */
    private ExceptionCallBack exceptionCallback;

    /**
     * 用于关联对应的 RNFragment
     */
    private int fragmentId;
    /**
     * 已加载的业务 bundle 版本，key 为 bundleId
     */
    private final Map<String, String> loadedBundleVersions = new HashMap<>();
    private Context context;
    /**
     * Replaced by refreshBeiDouBean while its protocol or pid is still "unknown"; read when
     * building global variables and exception reports.
     */
    private BeiDouBean beiDouBean = new BeiDouBean("unknown");

    /**
     * Only one listener is kept; a later observePreload call replaces the earlier one.
     */
    private PreloadListener preloadListener;
    /**
     * Static, so once one instance loads the native library every later instance in the process
     * skips SoLoader entirely.
     */
    private static boolean soLoaded;
    /**
     * Set to true by the context-initialized listener; preloadCoreBundle uses it to choose between
     * creating and recreating the context.
     */
    private boolean hadPreLoaded;

    /**
     * Set to true after a business bundle runs and reset to false by
     * ExceptionHandler.handleException.
     */
    private boolean hadLoadBuz;

    /**
     * 缓存的 CPU ABI
     */
    private static String cachedCpuAbi;

    static {
        // Registers an export that yields the RNPartyModulePackage singleton;
        // buildReactInstanceManager later adds every export registered for WubaBaseReactPackage to
        // each new manager.
        RNPackageContainer.getInstance().registPackage(WubaBaseReactPackage.class, new RNPackageExport<WubaBaseReactPackage>() {
            @Override
            public WubaBaseReactPackage getPackage() {
                return RNPartyModulePackage.getInstance();
            }
        });
        soLoaded = false;
    }

    /**
     * The manager must be built before preloadCoreBundle, since the preload registers its listener
     * on and starts this final field.
     */
    public WubaRN(Context context, String mainComponentName) {
        this.context = context;
        // Default link to a fragment until setFragmentID overrides it; refreshBeiDouBean and start
        // rely on this value.
        fragmentId = System.identityHashCode(this);

        ReactInstanceManagerBuilder managerBuilder = buildReactInstanceManager(TextUtils.isEmpty(mainComponentName) ? DEFAULT_MODULE_NAME : mainComponentName, context);

        reactInstanceManager = managerBuilder.build();

        BundleFileManager.getInstance().prepare(context);

        /**
         * 预加载 core.bundle
         */
        preloadCoreBundle(context.getApplicationContext());
    }

    public void setFragmentID(int fragmentID) {
        this.fragmentId = fragmentID;
    }

    public int getFragmentID() {
        return fragmentId;
    }

    public ReactInstanceManager getReactInstanceManager() {
        return reactInstanceManager;
    }

    //------ 框架提供的生命周期


    public void onResume(Activity activity, DefaultHardwareBackBtnHandler defaultHardwareBackBtnHandler) {
        reactInstanceManager.onHostResume(activity, defaultHardwareBackBtnHandler);
    }

    public void onPause(Activity activity) {
        // Host pause and destroy are forwarded only when a preloaded context exists and has a
        // current activity; otherwise the manager is not told.
        if (reactContext != null && reactContext.getCurrentActivity() != null) {
            reactInstanceManager.onHostPause(activity);
        }
    }

    public void onDestroy(Activity activity) {
        if (reactContext != null && reactContext.getCurrentActivity() != null) {
            reactInstanceManager.onHostDestroy(activity);
        }
        // Destroyed also without a preloaded context (debug mode, a failed .so load, a preload
        // still running), so the bridge does not outlive the screen.
        reactInstanceManager.destroy();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        reactInstanceManager.onActivityResult(activity, requestCode, resultCode, data);
    }

    // ------

    public void emitEvent2React(String event, Object value) {
        // Events sent before the context is initialized are dropped, not queued.
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, value);
        }
    }

    /**
     * Listener must be non-null. If the context is not ready, preloading() runs now and
     * preloadFinish comes later from the init listener; if ready, preloadFinish runs at once.
     */
    public void observePreload(PreloadListener listener) {
        preloadListener = listener;
        if (reactContext == null) {
            listener.preloading();
        } else {
            listener.preloadFinish(this);
        }
    }

    public void setExceptionCallback(ExceptionCallBack callback) {
        exceptionCallback = callback;
    }

    private void preloadCoreBundle(final Context applicationContext) {
        // subscribeOn(mainThread) makes this body run on the main thread; results are delivered on
        // a new thread, where the onNext action ignores them and only errors thrown here get
        // reported.
        Observable.create(new Observable.OnSubscribe<WubaRN>() {
            @Override
            public void call(final Subscriber<? super WubaRN> subscriber) {
                boolean isLoad = loadRNSo(applicationContext);
                // Preloading happens only when the native library loaded and debug mode is off;
                // otherwise the else branch emits at once with reactContext left null.
                if (isLoad && !RNDebugSwitcher.getInstance().isDebug()) {
                    // Registered before the context is started so the initialization callback
                    // cannot be missed; this is the normal point where the subscriber completes.
                    reactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
                        @Override
                        public void onReactContextInitialized(ReactContext context) {
                            WubaRNLogger.i("ReactContext initialized " + WubaRN.this);
                            reactContext = context;
                            hadPreLoaded = true;
                            if (null != preloadListener) {
                                preloadListener.preloadFinish(WubaRN.this);
                            }
                            subscriber.onNext(WubaRN.this);
                            subscriber.onCompleted();
                        }
                    });

                    File coreBundleFile = BundleFileManager.getInstance().getCoreBundleFile();
                    // When the core bundle file is missing only an error is logged: reactContext
                    // stays null, the subscriber gets no onNext and the listener gets no
                    // preloadFinish.
                    if (coreBundleFile.exists()) {
                        if (!hadPreLoaded) {
                            try {
                                // Starts the core bundle loader set in buildReactInstanceManager;
                                // the listener above fires once the context is ready.
                                reactInstanceManager.createReactContextInBackground();
                            } catch (Exception e) {
                                // On a start failure the stream is still completed so it does not
                                // hang, then the error goes both to the manager and to
                                // reportException.
                                subscriber.onNext(WubaRN.this);
                                subscriber.onCompleted();
                                WubaRNManager.getInstance().handleException(applicationContext, new Exception("WubaRNVector prepareReactRootViewAndLoad exception", e));
                                BeiDouCollectRequest.BeiDouException beiDouException = new BeiDouCollectRequest.BeiDouException("构建ReactInstanceManager异常", e);
                                reportException(beiDouException);
                            }
                        } else {
                            // Already preloaded: the context is rebuilt from the same core bundle
                            // path through the reflective wrapper.
                            recreateReactContext(coreBundleFile.getAbsolutePath());
                        }
                    } else {
                        WubaRNLogger.e("core.android.bundle not exist");
                    }
                } else {
                    WubaRNLogger.e("Try load RN .so fail, just return.");
                    // Clears the preload state so observePreload and loadBuzBundle treat this
                    // instance as not ready.
                    reactContext = null;
                    hadPreLoaded = false;
                    subscriber.onNext(WubaRN.this);
                    subscriber.onCompleted();
                }
            }
        }).observeOn(Schedulers.newThread()).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<WubaRN>() {
            @Override
            public void call(WubaRN WubaRN) {

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                BeiDouCollectRequest.BeiDouException beiDouException = new BeiDouCollectRequest.BeiDouException("预加载core.bundle异常", throwable);
                reportException(beiDouException);
            }
        });
    }

    /**
     * Skips a bundle whose ID was already loaded at the same version, e.g. map {A:"1.2"} and
     * bundle A at 1.2 returns, while A at 1.3 loads and stores 1.3. Also returns when preload has
     * not finished, without recording the version, so a later call can still load it.
     */
    public void loadBuzBundle(BundleInfo bundleInfo, @NonNull RNPerformanceBean rnPerformanceBean) {
        String lastBundleVer = loadedBundleVersions.get(bundleInfo.getBundleID());
        if (lastBundleVer != null && lastBundleVer.equals(bundleInfo.getVersion())) {
            return;
        }
        if (reactContext == null) {
            return;
        }

        WubaRNManager.getInstance().writeLog(WubaRN.class, "Load buz bundle :", bundleInfo.getBundlePath());
        WubaRNLogger.i("Load buz bundle : " + bundleInfo.getBundlePath());
        CatalystInstance catalystInstance = reactContext.getCatalystInstance();
        try {
            // Refreshed first so the protocol and pid in the injected request come from the owning
            // fragment when it is available.
            refreshBeiDouBean();

            // 在执行 busi.android.bundle 脚本之前, 向 JS Global 变量中注入公共数据
            catalystInstance.setGlobalVariable("__WB_MAIN_BUNDLE_VER__", quoteJsString(bundleInfo.getVersion()));
            catalystInstance.setGlobalVariable("__PERFORMANCE__", rnPerformanceBean.toJson());
            catalystInstance.setGlobalVariable("__WB_APP_SHORT__", quoteJsString(WubaRNManager.getInstance().getAppshort()));

            BeiDouCollectRequest.BeiDouRequest beiDouRequest = new BeiDouCollectRequest.BeiDouRequest(beiDouBean.protocol, beiDouBean.pid);
            String beiDouRequestJson = new Gson().toJson(beiDouRequest);
            catalystInstance.setGlobalVariable("__BEIDOU_REQUEST__", beiDouRequestJson);

            // The script runs in the same catalyst instance as the core bundle; reflection errors
            // are caught below and reported, so a failed load is neither recorded nor marks
            // hadLoadBuz.
            RefCalatystInstance refCalatystInstance = RefCalatystInstance.wrap(catalystInstance);
            refCalatystInstance.loadScriptFromFile(bundleInfo.getBundlePath());
            loadedBundleVersions.put(bundleInfo.getBundleID(), bundleInfo.getVersion());
            hadLoadBuz = true;
            WubaRNManager.getInstance().writeLog(WubaRN.class, "Success load buz bundle : ", bundleInfo.getBundlePath());
            WubaRNLogger.i("Success load buz bundle : " + bundleInfo.getBundlePath());
        } catch (NoSuchMethodException | InvocationTargetException exception) {
            WubaRNLogger.e(exception);
            BeiDouCollectRequest.BeiDouException beiDouException = new BeiDouCollectRequest.BeiDouException("加载buz.bundle异常", exception);
            reportException(beiDouException);
        } catch (IllegalAccessException e) {
            WubaRNLogger.e(e);
            BeiDouCollectRequest.BeiDouException beiDouException = new BeiDouCollectRequest.BeiDouException("加载buz.bundle异常", e);
            reportException(beiDouException);
        }

    }

    /**
     * Wraps the value in double quotes as it is, e.g. abc becomes "abc".
     */
    private static String quoteJsString(@NonNull String value) {
        return '"' + value + '"';
    }

    /**
     * Tags packages with this fragment and bundle, starts the root view, then, outside debug mode,
     * attaches the view to the preloaded catalyst instance; each step reports its own failure and
     * never throws.
     */
    public void start(final ReactRootView reactRootView, String moduleName, Bundle bundle, String
            bundleId) {
        WubaRNManager.getInstance().writeLog(WubaRN.class, "start, moduleName=", moduleName, ", bundleId=", bundleId);
        WubaRNLogger.i("WubaRN Start");

        try {
            // The packages belong to this manager, so each WubaBaseReactPackage keeps the fragment
            // id and bundle id from the latest start call.
            List<ReactPackage> reactPackages = RefReactInstanceManager.wrap(reactInstanceManager).getReactPackages();
            for (ReactPackage reactPackage : reactPackages) {
                if (reactPackage instanceof WubaBaseReactPackage) {
                    ((WubaBaseReactPackage) reactPackage).setFragmentId(fragmentId);
                    ((WubaBaseReactPackage) reactPackage).setBundleID(bundleId);
                }
            }

        } catch (NoSuchFieldException | IllegalAccessException exception) {
            WubaRNManager.getInstance().writeLog(WubaRN.class, "start catch exception: ", Log
                    .getStackTraceString(exception));
            WubaRNLogger.e(exception);
            BeiDouCollectRequest.BeiDouException beiDouException = new BeiDouCollectRequest.BeiDouException("获取ReactInstanceManager中的ReactPackages异常", exception);
            reportException(beiDouException);
        }

        try {
            // startReactApplication runs only when the wrapper reports the view as available.
            if (RefReactRootView.wrap(reactRootView).isViewAvailable()) {
                reactRootView.startReactApplication(reactInstanceManager, moduleName, bundle);
            }
        } catch (Exception e) {
            WubaRNManager.getInstance().writeLog(WubaRN.class, "startReactApplication catch exception: ", Log
                    .getStackTraceString(e));
            WubaRNLogger.e(e);
            BeiDouCollectRequest.BeiDouException beiDouException = new BeiDouCollectRequest.BeiDouException("ReactRootView.startReactApplication异常", e);
            reportException(beiDouException);
        }
        // In debug mode no preloaded context exists, so there is nothing to attach to.
        if (RNDebugSwitcher.getInstance().isDebug()) {
            return;
        }

        try {
            // 将 reactRootView 挂到已预加载的实例上
            if (reactContext != null) {
                // Skipped while preload has not finished, since there is no catalyst instance yet.
                RefReactInstanceManager.wrap(reactInstanceManager).attachReactRootView2Instance(reactRootView, reactContext.getCatalystInstance());
            }
        } catch (NoSuchFieldException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            WubaRNLogger.e(e);
            BeiDouCollectRequest.BeiDouException beiDouException = new BeiDouCollectRequest.BeiDouException("JSBridge运行过程中奔溃", e);
            reportException(beiDouException);
        }

    }

    public boolean isHadLoadBuz() {
        return hadLoadBuz;
    }

    public boolean isHadPreLoaded() {
        return hadPreLoaded;
    }

    /**
     * 构建 ReactInstanceManagerBuilder：注册 ReactPackage 并设置 core.android.bundle 的加载器
     */
    public ReactInstanceManagerBuilder buildReactInstanceManager(String mainModuleName, Context context) {
        // During construction this runs before the field is set, so the handler is always created
        // on the first build.
        if (exceptionHandler == null) {
            exceptionHandler = new ExceptionHandler(this);
        }
        if (context == null) {
            exceptionHandler.handleException(new Exception("the context to assemble ReactInstanceManager is null."));
        }
        // Dev support follows the debug switch; the initial lifecycle state is BEFORE_CREATE until
        // onResume forwards a host resume.
        ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                .setApplication((Application) context.getApplicationContext())
                .addPackage(new StripMainReactPackage())
                .addPackage(new WubaRCTPackage())
                .setRedBoxHandler(exceptionHandler)
                .setUseDeveloperSupport(RNDebugSwitcher.getInstance().isDebug())
                .setInitialLifecycleState(LifecycleState.BEFORE_CREATE);

        // setNativeModuleCallExceptionHandler
        builder.setNativeModuleCallExceptionHandler(exceptionHandler);
        // setJSMainModulePath
        if (!TextUtils.isEmpty(mainModuleName)) {
            builder.setJSMainModulePath(mainModuleName);
        } else {
            builder.setJSMainModulePath(DEFAULT_MODULE_NAME);
        }

        // addPackages
        List<WubaBaseReactPackage> packages = RNPackageContainer.getInstance().getPackageExport(WubaBaseReactPackage.class);
        for (final WubaBaseReactPackage reactPackage : packages) {
            builder.addPackage(reactPackage);
        }
        builder.addPackage(new ReanimatedPackage());

        // Same file that preloadCoreBundle checks for existence before starting the context.
        String coreBundleUri = BundleFileManager.getInstance()
                .prepare(context)
                .getCoreBundleFile()
                .getAbsolutePath();
        WubaRNLogger.i("ReactInstance prepareReactRootViewAndLoad load bundle " + coreBundleUri);
        //加载文件
        builder.setJSBundleLoader(JSBundleLoader.createFileLoader(coreBundleUri));

        return builder;
    }

    /**
     * Returns silently when the path is empty or the file is missing or unreadable; reflection
     * errors are only logged, not reported.
     */
    private void recreateReactContext(String bundleLocation) {
        if (reactInstanceManager == null || TextUtils.isEmpty(bundleLocation)) {
            return;
        }
        File bundle = new File(bundleLocation);
        if (bundle.exists() && bundle.canRead()) {
            try {
                RefReactInstanceManager.wrap(reactInstanceManager).recreateReactContextInBackground(bundleLocation);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                WubaRNLogger.e(e);
            }
        }
    }

    /**
     * 加载 RN 所需的 so
     */
    private boolean loadRNSo(Context context) {
        // Returns true without touching SoLoader after any earlier success in this process.
        if (soLoaded) {
            return true;
        }
        KvCache.KvCacheEngine kvCacheEngine = RxDataManager.getInstance().createSPPersistent("com.dortefen.com.wuba");
        try {
            // Catching Throwable also covers link errors from loading the native library; on
            // failure the flag stays false so the next instance tries again.
            SoLoader.init(context, false);
            for (String so : new String[]{"reactnativejni"}) {
                SoLoader.loadLibrary(so);
            }
            soLoaded = true;
            //重置 so 加载失败标记
            kvCacheEngine.putIntSync(SO_ERROR_KEY, 0);
            return true;
        } catch (Throwable e) {
            kvCacheEngine.putIntSync(SO_ERROR_KEY, 1);
            WubaRNManager.getInstance().handleException(context,
                    new RNLoadSoException("RN load so error", e));
            WubaRNLogger.e("WubaRNVector", "tryLoadRNSo fail.", e);
            soLoaded = false;
            return false;
        }
    }

    /**
     * Carries the load failure and its cause to the manager's handleException.
     */
    private static class RNLoadSoException extends Throwable implements Serializable {
        private static final long serialVersionUID = -5996932299235872767L;

        public RNLoadSoException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /**
     * Holds WubaRN only weakly, so the handler kept by the manager does not keep the WubaRN
     * reachable; once it is cleared only logging remains.
     */
    private static class ExceptionHandler implements NativeModuleCallExceptionHandler,
            RedBoxHandler {

        private final WeakReference<WubaRN> wubaRNRef;

        public ExceptionHandler(WubaRN wubaRN) {
            wubaRNRef = new WeakReference<>(wubaRN);
        }

        @Override
        public void handleException(Exception e) {
            WubaRNLogger.e(e);
            WubaRNManager.getInstance().writeLog(WubaRN.class, "ExceptionHandler handleException", e);
            WubaRN wubaRN = wubaRNRef.get();
            if (wubaRN != null) {
                if (wubaRN.exceptionCallback != null) {
                    wubaRN.exceptionCallback.catchException(e);
                }
                // Marks the business bundle as not loaded, so isHadLoadBuz reports false after a
                // native or JS error.
                wubaRN.hadLoadBuz = false;
            }
        }

        @Override
        public void handleRedbox(String title, StackFrame[] stackFrames, ErrorType errorType) {
            // Only a red box whose title is exactly "0x00" is forwarded; every other red box is
            // ignored.
            if ("0x00".equals(title)) {
                handleException(new Exception(title));
            }
        }

        @Override
        public void reportRedbox(Context context, String title, StackFrame[] stackFrames, String sourceUrl,
                                 ReportCompletedListener reportCompletedListener) {

        }

        @Override
        public boolean isReportEnabled() {
            // Reporting is off, so reportRedbox above does nothing.
            return false;
        }
    }

    public interface ExceptionCallBack {

        public void catchException(Exception e);

    }

    /**
     * preloading runs synchronously inside observePreload; preloadFinish runs inside the
     * context-initialized callback, or inside observePreload when the context is already there.
     */
    public interface PreloadListener {

        public void preloading();

        public void preloadFinish(WubaRN wubaRN);
    }

    /**
     * Refreshes the bean first so the report carries the fragment's protocol and pid when they can
     * be found.
     */
    private void reportException(BeiDouCollectRequest.BeiDouException beiDouException) {
        refreshBeiDouBean();
        BeiDouCollectRequest request = new BeiDouCollectRequest(beiDouBean, beiDouException);
        WubaRNNetCenter.beidouCollectRequest(request);
    }

    private void refreshBeiDouBean() {
        // Looks the fragment up only while a field is still "unknown"; once filled from an
        // attached fragment it is kept for this instance's lifetime.
        if ("unknown".equals(beiDouBean.protocol) || "unknown".equals(beiDouBean.pid)) {
            Fragment fragment = WubaRNManager.getInstance().getFragment(fragmentId);
            // The fragment must be attached, i.e. have a context, before its trigger is asked for
            // the bean.
            if (null != fragment && fragment.getContext() != null) {
                IWubaRNTrigger wubaRNTrigger = WubaRNTrigger.get(fragment);
                beiDouBean = wubaRNTrigger.getBeiDouBean();
            }
        }
    }

    /**
     * Uses the first supported ABI on API 21 and above, else CPU_ABI, lowercased and cached; when
     * none is found it returns "default" without caching, so the next call looks again.
     */
    private static String getCpuAbi() {
        if (cachedCpuAbi == null) {
            String cpuAbi = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String[] abis = Build.SUPPORTED_ABIS;
                if (abis != null && abis.length > 0) {
                    cpuAbi = abis[0];
                }
            } else {
                cpuAbi = Build.CPU_ABI;
            }
            if (cpuAbi == null) {
                return "default";
            } else {
                cachedCpuAbi = cpuAbi.toLowerCase();
            }

        }
        return cachedCpuAbi;
    }

    /**
     * Null until preload completes, and also after a failed native library load or in debug mode.
     */
    public ReactContext getReactContext() {
        return reactContext;
    }

}

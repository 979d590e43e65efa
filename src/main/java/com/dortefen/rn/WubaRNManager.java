/*
 * Process-wide singleton that starts the React Native runtime and keeps a registry of bundles and
 * pages. Initiater.init checks its settings, copies them into the singleton and calls startInit.
 * startInit registers pointcut providers and releases the inner bundles. On a new thread it then
 * reads config.json and the bundle directories into bundleInfos, and finally initializes
 * WubaRNFactory on the main thread. Later callers read bundleInfos through getBundleInfo and
 * getReactNative, and change it through updateBundleInfo, the debug intercept methods and
 * clearBundleCacheAndGetSize. Fragment ids map to fragments or delegates, so getPageRNTrigger can
 * resolve a page's trigger.
 */
package com.dortefen.rn;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dortefen.rn.authority.BundlePathAspect;
import com.dortefen.rn.buzpreload.BuzParamsManager;
import com.dortefen.rn.buzpreload.ValueGetter;
import com.dortefen.rn.common.RNCommonFragmentDelegate;
import com.dortefen.rn.common.bean.BeiDouBean;
import com.dortefen.rn.common.bean.BundleInfo;
import com.dortefen.rn.common.bean.OriginalBundleInfo;
import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.config.WubaRNConfig;
import com.dortefen.rn.debug.WubaRNExceptionHandler;
import com.dortefen.rn.hack.pointcut.DevSupportManagerShowErrorPointcut;
import com.dortefen.rn.hack.pointcut.FrescoModulePointcut;
import com.dortefen.rn.hack.pointcut.ModuleMethodInvokePointcut;
import com.dortefen.rn.hack.pointcut.NetworkingPointcut;
import com.dortefen.rn.hack.pointcut.RNExceptionPointcut;
import com.dortefen.rn.hack.pointcut.ReactWebViewManagerPointcut;
import com.dortefen.rn.hack.pointcut.TextInputCharFilterAspectImpl;
import com.dortefen.rn.net.WubaRNNetCenter;
import com.dortefen.rn.net.bean.BeiDouCollectRequest;
import com.dortefen.rn.strategy.BundleFileManager;
import com.dortefen.rn.strategy.cache.ReactNative;
import com.dortefen.rn.supportor.WubaRNSupportor;
import com.dortefen.rn.supportor.pointcuts.IBundlePathPointcut;
import com.dortefen.rn.supportor.pointcuts.IDevSupportManagerShowErrorPointcut;
import com.dortefen.rn.supportor.pointcuts.IFrescoModuleAspect;
import com.dortefen.rn.supportor.pointcuts.INativeModuleMethodInvokePointcut;
import com.dortefen.rn.supportor.pointcuts.INetworkingModulePointcut;
import com.dortefen.rn.supportor.pointcuts.IRNExceptionInvokePointcut;
import com.dortefen.rn.supportor.pointcuts.IReactTextInputManagerInstanceAspect;
import com.dortefen.rn.supportor.pointcuts.IReactWebViewManagerPointcut;
import com.dortefen.rn.supportor.pointcuts.base.PointcutSpec;
import com.dortefen.rn.supportor.pointcuts.base.Provider;
import com.dortefen.rn.switcher.RNDebugSwitcher;
import com.dortefen.rn.utils.WubaRNFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Holds the configuration and callbacks that Initiater copies in. The getters for headers, version
 * code, logging and exceptions return empty or no-op results when the config or the matching
 * handler is missing.
 */
public class WubaRNManager {
    private Context appContext;
    private boolean debuggable;
    /**
     * Maps bundle id to BundleInfo. It is synchronized because startInit fills it on a background
     * thread while other threads read and update it.
     */
    private final Map<String, BundleInfo> bundleInfos = Collections.synchronizedMap(new HashMap<String, BundleInfo>());
    private WubaRNConfig wubaRNConfig;
    private Initiater.ExceptionHandlerCreator exceptionHandlerCreator;
    private Initiater.StatisticsHandler statisticsHandler;
    /**
     * Set from config.json's commonVer during startInit or by updateCoreVersion. getCoreVersion
     * returns "0" before either has run.
     */
    private int coreVersion;
    private String appshort;
    private boolean overrideExistingModule;

    /**
     * Deprecated registry of page delegates, keyed by ids the callers choose. getFragment checks
     * it before the fragments map.
     */
    private final ConcurrentHashMap<Integer, RNCommonFragmentDelegate> rnFragmentDelegates
            = new ConcurrentHashMap<>();

    /**
     * Fragments keyed by the same ids. ConcurrentHashMap throws on a null value, so the
     * registration method drops null fragments before calling put.
     */
    private final ConcurrentHashMap<Integer, Fragment> fragments = new ConcurrentHashMap<>();

    /**
     * Lazy holder idiom: the instance is built when getInstance first touches this class, and
     * class initialization in the JVM makes that happen once.
     */
    private static class WubaRNManagerHolder {
        private static final WubaRNManager instance = new WubaRNManager();
    }

    public static WubaRNManager getInstance() {
        return WubaRNManagerHolder.instance;
    }


    private WubaRNManager() {

    }

    /**
     * Must run after the setters that Initiater.init calls, because it reads wubaRNConfig. The
     * steps before the return run on the caller's thread. The map steps run only once the returned
     * Observable is subscribed.
     */
    private Observable<Boolean> startInit(final Context context, final String mainComponentName, final boolean debuggable) {
        // Stores the application context, not the passed one, so the long-lived singleton keeps no
        // Activity reference.
        this.appContext = context.getApplicationContext();

        if (wubaRNConfig != null) {
            wubaRNConfig.init();
        }

        // Prepares the file manager with the app context before any later step reads bundle files.
        BundleFileManager.getInstance().prepare(appContext);

        this.debuggable = debuggable;

        WubaRNLogger.init(debuggable);

        // Registers one provider for each pointcut interface. Each Provider builds a new aspect
        // instance when get is called, so the supportor decides when instances are created.
        WubaRNSupportor.get().regist(new WubaRNSupportor.PointcutsRegistry() {
            @Override
            public List<PointcutSpec> getPointcuts() {
                List<PointcutSpec> pointcutSpecs = new ArrayList<>();

                pointcutSpecs.add(new PointcutSpec(IBundlePathPointcut.class, new Provider<IBundlePathPointcut>() {
                    @Override
                    public IBundlePathPointcut get() {
                        return new BundlePathAspect();
                    }
                }));

                pointcutSpecs.add(new PointcutSpec(INativeModuleMethodInvokePointcut.class, new Provider<INativeModuleMethodInvokePointcut>() {
                    @Override
                    public INativeModuleMethodInvokePointcut get() {
                        return new ModuleMethodInvokePointcut();
                    }
                }));

                pointcutSpecs.add(new PointcutSpec(INetworkingModulePointcut.class, new Provider<INetworkingModulePointcut>() {
                    @Override
                    public INetworkingModulePointcut get() {
                        return new NetworkingPointcut();
                    }
                }));

                pointcutSpecs.add(new PointcutSpec(IRNExceptionInvokePointcut.class, new Provider<IRNExceptionInvokePointcut>() {
                    @Override
                    public IRNExceptionInvokePointcut get() {
                        return new RNExceptionPointcut();
                    }
                }));

                pointcutSpecs.add(new PointcutSpec(IReactTextInputManagerInstanceAspect.class, new Provider<IReactTextInputManagerInstanceAspect>() {
                    @Override
                    public IReactTextInputManagerInstanceAspect get() {
                        return new TextInputCharFilterAspectImpl();
                    }
                }));

                pointcutSpecs.add(new PointcutSpec(IDevSupportManagerShowErrorPointcut.class, new Provider<IDevSupportManagerShowErrorPointcut>() {
                    @Override
                    public IDevSupportManagerShowErrorPointcut get() {
                        return new DevSupportManagerShowErrorPointcut();
                    }
                }));

                pointcutSpecs.add(new PointcutSpec(IReactWebViewManagerPointcut.class, new Provider<IReactWebViewManagerPointcut>() {
                    @Override
                    public IReactWebViewManagerPointcut get() {
                        return new ReactWebViewManagerPointcut();
                    }
                }));

                pointcutSpecs.add(new PointcutSpec(IFrescoModuleAspect.class, new Provider<IFrescoModuleAspect>() {
                    @Override
                    public IFrescoModuleAspect get() {
                        return new FrescoModulePointcut();
                    }
                }));

                return pointcutSpecs;
            }
        });


        // Loading continues only when the inner release emits true. The filter drops a false
        // value, so neither the config reading nor WubaRNFactory.init runs for it.
        return RNReleaseInnerBundleHelper.getInstance()
                .release(appContext)
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean aBoolean) {
                        return aBoolean;
                    }
                })
                .map(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean aBoolean) {
                        // Runs on the new thread that subscribeOn below selects. If the config is
                        // empty or has a JSON syntax error, the step reports it through
                        // sendBeiDouException and returns null instead of true.
                        String configJson = BundleFileManager.getInstance().readConfigJson();

                        if (TextUtils.isEmpty(configJson)) {
                            BeiDouCollectRequest.BeiDouException exception = new BeiDouCollectRequest.BeiDouException("读取config.json异常", new Throwable("configJson.isEmpty"));
                            sendBeiDouException(exception);
                            return null;
                        }

                        OriginalBundleInfo originalBundleInfo;
                        try {
                            Gson gson = new Gson();
                            originalBundleInfo = gson.fromJson(configJson, OriginalBundleInfo.class);
                        } catch (JsonSyntaxException e) {
                            BeiDouCollectRequest.BeiDouException exception = new BeiDouCollectRequest.BeiDouException("解析config.json异常", e);
                            sendBeiDouException(exception);
                            return null;
                        }
                        // Bundles listed in config.json are loaded first, by id. A BundleInfo that
                        // reports isEmpty is skipped, so a missing or unreadable info file adds
                        // nothing.
                        coreVersion = originalBundleInfo.getCommonVer();
                        for (OriginalBundleInfo.DataEntity dataEntity : originalBundleInfo.getData()) {
                            BundleInfo bundleInfo = BundleFileManager.getInstance().readbuzBundleInfoByBundleID(String.valueOf(dataEntity.getBundleId()));
                            if (!bundleInfo.isEmpty()) {
                                bundleInfos.put(bundleInfo.getBundleID(), bundleInfo);
                            }
                        }
                        // Next, every subdirectory of the bundle base dir is read as a bundle id.
                        // An id found in both passes is looked up twice, and the later put wins.
                        File baseDir = BundleFileManager.getInstance().getBundleBaseDir();

                        File[] files = baseDir.listFiles();

                        for (File file : files) {
                            if (file.isDirectory()) {
                                String bundleID = file.getName();
                                BundleInfo bundleInfo =
                                        BundleFileManager.getInstance().readbuzBundleInfoByBundleID(bundleID);
                                if (!bundleInfo.isEmpty()) {
                                    bundleInfos.put(bundleInfo.getBundleID(), bundleInfo);
                                }
                            }
                        }

                        // Runs last so that, in debug mode, intercepted front-end bundles override
                        // whatever the disk reads put into bundleInfos.
                        replaceInnerBundleByFERemote();

                        return true;
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean aBoolean) {
                        WubaRNFactory.getInstance().init(appContext, mainComponentName);
                        return aBoolean;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void setExceptionHandlerCreator(Initiater.ExceptionHandlerCreator exceptionHandlerCreator) {
        this.exceptionHandlerCreator = exceptionHandlerCreator;
    }

    private void setWubaRNConfig(WubaRNConfig wubaRNConfig) {
        this.wubaRNConfig = wubaRNConfig;
    }

    public WubaRNConfig getWubaRNConfig() {
        return wubaRNConfig;
    }

    /**
     * Returns a new empty map, not null, when no config or no header handler is set, so callers
     * can always iterate the result.
     */
    public Map<String, String> getCommonHeaders(String netRequestUrl) {
        if (wubaRNConfig == null || wubaRNConfig.getWubaRNHeaderHandler() == null) {
            return new HashMap<>();
        }
        return wubaRNConfig.getWubaRNHeaderHandler().getCommonHeaders(netRequestUrl);
    }

    public Context getAppContext() {
        return appContext;
    }

    public void setAppshort(String appshort) {
        this.appshort = appshort;
    }

    public String getAppshort() {
        return appshort;
    }

    public void setOverrideExistingModule(boolean overrideExistingModule) {
        this.overrideExistingModule = overrideExistingModule;
    }

    public boolean canOverrideExistingModule() {
        return overrideExistingModule;
    }

    public String getAppVersionCodeStr(){
        if (wubaRNConfig == null || wubaRNConfig.getWubaRNCommonInfoHandler() == null){
            return "";
        }
        return wubaRNConfig.getWubaRNCommonInfoHandler().getAppVersionCodeStr();
    }

    /**
     * Asks the creator for a new handler on every call, or returns null when no creator was given.
     */
    public WubaRNExceptionHandler getExceptionHandler() {

        if (this.exceptionHandlerCreator != null) {
            return this.exceptionHandlerCreator.create();
        } else {
            return null;
        }

    }

    public void handleException(Throwable t) {
        handleException(appContext, t);
    }

    /**
     * Does nothing if the creator, throwable or context is null, or if the creator returns null.
     * The one-argument overload passes appContext, which stays null until startInit runs.
     */
    public void handleException(Context context, Throwable t) {
        if (this.exceptionHandlerCreator != null && t != null && context != null) {
            WubaRNExceptionHandler exceptionHandler = this.exceptionHandlerCreator.create();
            if (exceptionHandler != null) {
                exceptionHandler.handleException(context, t);
            }
        }
    }

    public void statistics(String statisticsKey, String currentPageName, String... values) {
        if (this.statisticsHandler != null) {
            statisticsHandler.record(statisticsKey, currentPageName, values);
        }
    }

    /**
     * Never returns null: an unknown id gets a new BundleInfo. The id is always set on the result,
     * so a caller asking for "abc" gets an info whose getBundleID is "abc" even when nothing is
     * registered.
     */
    public BundleInfo getBundleInfo(String bundleID) {
        BundleInfo bundleInfo = bundleInfos.get(bundleID);
        if (bundleInfo == null) {
            bundleInfo = new BundleInfo();
        }
        bundleInfo.setBundleID(bundleID);
        return bundleInfo;
    }


    public String getCoreVersion() {
        return String.valueOf(coreVersion);
    }

    public BundleFileManager getBundleFileManager(Context context) {
        return BundleFileManager.getInstance().prepare(context);
    }

    /**
     * Returns null when the id is unknown or the debug switcher is on. Only a registered bundle in
     * non-debug mode gets a ReactNative bound to the factory's WubaRN for the context.
     */
    public ReactNative getReactNative(Context context, String bundleId) {
        BundleInfo bundleInfo = bundleInfos.get(bundleId);

        if (bundleInfo != null) {
            if (!RNDebugSwitcher.getInstance().isDebug()) {
                WubaRN wubaRN = WubaRNFactory.getInstance().getWubaRN(context);
                return new ReactNative(bundleInfo, wubaRN);
            }
        }
        return null;
    }

    public void updateCoreVersion(int coreVersion) {
        this.coreVersion = coreVersion;
    }

    /**
     * Replaces the map entry, then rewrites the info file through the prepared file manager, so
     * memory and disk stay in step. The BundleInfo must not be null, because its id is read first.
     */
    public void updateBundleInfo(Context context, BundleInfo bundleInfo) {
        bundleInfos.put(bundleInfo.getBundleID(), bundleInfo);
        BundleFileManager.getInstance().prepare(context).updateInfoFile(bundleInfo);
    }

    /**
     * Unlike getReactNative, builds a ReactNative for any given info without checking the registry
     * or the debug switcher.
     */
    public ReactNative createReactNative(Context context, BundleInfo bundleInfo) {
        WubaRN wubaRN = WubaRNFactory.getInstance().getWubaRN(context);
        return new ReactNative(bundleInfo, wubaRN);
    }


    public boolean isDebuggable() {
        return debuggable;
    }

    /**
     * Front-end bundles that override the registered ones while debug is on.
     * replaceInnerBundleByFERemote reapplies them.
     */
    @VisibleForTesting
    public final Map<String, BundleInfo> interceptBundles = new HashMap<>();


    /**
     * Ignored unless the debug switcher is on. The bundle is stored here, so later replacement
     * passes reapply it, and also in bundleInfos, so it takes effect at once.
     */
    @VisibleForTesting
    public void addInterceptBundleForFE(BundleInfo bundleInfo) {
        if (!RNDebugSwitcher.getInstance().isDebug()) return;
        if (bundleInfo != null) {
            interceptBundles.put(bundleInfo.getBundleID(), bundleInfo);
            bundleInfos.put(bundleInfo.getBundleID(), bundleInfo);
        }
    }

    /**
     * Copies every intercepted bundle over bundleInfos when debug is on. startInit calls it after
     * the disk reads, so the overrides survive initialization.
     */
    @VisibleForTesting
    public void replaceInnerBundleByFERemote() {
        if (!RNDebugSwitcher.getInstance().isDebug()) return;

        for (Map.Entry<String, BundleInfo> infoEntry : interceptBundles.entrySet()) {
            bundleInfos.put(infoEntry.getKey(), infoEntry.getValue());
        }
    }


    /**
     * Builder for initialization: each setter returns this for chaining, and init is the only path
     * in this class that calls the singleton's private setters.
     */
    public static class Initiater {

        private String mainComponentName;
        private ExceptionHandlerCreator exceptionHandlerCreator;
        private boolean debuggable;
        private StatisticsHandler statisticsHandler;
        private WubaRNConfig wubaRNConfig;
        private String appshort;
        private boolean overrideExistingModule = false;
        private int commonVersion;

        public Initiater setMainComponentName(String mainComponentName) {
            this.mainComponentName = mainComponentName;
            return this;
        }

        public Initiater setExceptionHandlerCreator(ExceptionHandlerCreator exceptionHandlerCreator) {
            this.exceptionHandlerCreator = exceptionHandlerCreator;
            return this;
        }

        public Initiater isDebuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Initiater setStatisticsHandler(StatisticsHandler statisticsHandler) {
            this.statisticsHandler = statisticsHandler;
            return this;
        }

        public Initiater setWubaRNConfig(WubaRNConfig wubaRNConfig) {
            this.wubaRNConfig = wubaRNConfig;
            return this;
        }

        public Initiater setAppshort(String appshort) {
            this.appshort = appshort;
            return this;
        }

        public Initiater canOverrideExistingModule(boolean overrideExistingModule) {
            this.overrideExistingModule = overrideExistingModule;
            return this;
        }


        /**
         * Throws InitException before changing any state when appshort is null or empty or
         * wubaRNConfig is null; for example, setAppshort("") followed by init throws at once.
         * Otherwise it copies the settings, replaces a null or empty main component name with "",
         * and returns startInit's Observable.
         */
        public Observable<Boolean> init(Context context) {

            if (TextUtils.isEmpty(appshort)) {
                throw new InitException("Appshort must not be null");
            }

            if (wubaRNConfig == null) {
                throw new InitException("WubaRNConfig must not be null");
            }


            WubaRNManager.getInstance().setExceptionHandlerCreator(exceptionHandlerCreator);

            WubaRNManager.getInstance().setStatisticsHandler(statisticsHandler);

            WubaRNManager.getInstance().setWubaRNConfig(wubaRNConfig);

            WubaRNManager.getInstance().setAppshort(appshort);

            WubaRNManager.getInstance().setOverrideExistingModule(overrideExistingModule);


            return WubaRNManager.getInstance().startInit(context, TextUtils.isEmpty(mainComponentName) ? "" : mainComponentName, debuggable);
        }

        public interface ExceptionHandlerCreator {
            WubaRNExceptionHandler create();
        }

        public interface StatisticsHandler {
            void record(String statisticsKey, String currentPageName, String... values);
        }

    }

    /**
     * Unchecked, so callers of init need not declare it.
     */
    public static class InitException extends RuntimeException {
        private static final long serialVersionUID = 7160137869626366857L;

        public InitException(String message) {
            super(message);
        }

    }

    /**
     * 注册RN页面
     */
    @Deprecated
    public void registRNFragmentByFragmentID(int fragmentid, RNCommonFragmentDelegate irnCommonFragment) {
        // Ignores a null delegate, because a null value would make the ConcurrentHashMap put
        // throw.
        if (irnCommonFragment == null) {
            return;
        }

        WubaRNManager.getInstance().writeLog(WubaRNManager.class, "registRNFragmentByFragmentID", fragmentid, irnCommonFragment);
        rnFragmentDelegates.put(fragmentid, irnCommonFragment);
    }

    /**
     * 注册fragment
     */
    public void registFragmentByFragmentID(int fragmentid, Fragment fragment) {
        if (fragment == null) {
            return;
        }

        fragments.put(fragmentid, fragment);
    }

    /**
     * 移除RN页面
     */
    @Deprecated
    public void removeRNFragment(int fragmentid) {
        WubaRNManager.getInstance().writeLog(WubaRNManager.class, "removeRNFragment", fragmentid);
        rnFragmentDelegates.remove(fragmentid);
    }

    public void removeWubaRNTrigger(int fragmentid) {
        WubaRNManager.getInstance().writeLog(WubaRNManager.class, "removeWubaRNTrigger", fragmentid);
        fragments.remove(fragmentid);
    }

    /**
     * 通过fragmentid获取对应的RNCommonFragmentDelegate
     */
    @Deprecated
    public RNCommonFragmentDelegate getRNCommonFragmentDelegateByFragmentId(int fragmentId) {

        RNCommonFragmentDelegate rnCommonFragmentDelegate = rnFragmentDelegates.get(fragmentId);
        WubaRNManager.getInstance().writeLog(WubaRNManager.class, "getRNCommonFragmentDelegateByFragmentId", fragmentId, rnCommonFragmentDelegate);
        return rnCommonFragmentDelegate;
    }

    /**
     * 通过fragmentid获取对应的Fragment，优先取RNCommonFragmentDelegate中的Fragment
     */
    public Fragment getFragment(int fragmentId) {
        // Falls back to the fragments map only when no delegate is registered. A delegate whose
        // getRealFragment returns null still makes this return null.
        RNCommonFragmentDelegate delegate = getRNCommonFragmentDelegateByFragmentId(fragmentId);
        if (delegate != null) {
            return delegate.getRealFragment();
        }

        return getInstance().getFragmentByFragmentID(fragmentId);
    }

    /**
     * 通过fragmentid获取对应的Fragment
     */
    public Fragment getFragmentByFragmentID(int fragmentId) {

        Fragment fragment = fragments.get(fragmentId);
        WubaRNManager.getInstance().writeLog(WubaRNManager.class, "getFragmentByFragmentID", fragmentId, fragment);
        return fragment;
    }

    /**
     * 通过fragmentid获取对应的WubaRNTrigger
     */
    public IWubaRNTrigger getPageRNTrigger(int fragmentId) {
        // WubaRNTrigger.get creates the trigger on first use and caches it per fragment instance.
        // Returns null when neither map holds the id.
        Fragment fragment = getFragment(fragmentId);
        if (fragment != null) {
            return WubaRNTrigger.get(fragment);
        }

        return null;
    }

    private void setStatisticsHandler(Initiater.StatisticsHandler statisticsHandler) {
        this.statisticsHandler = statisticsHandler;
    }

    /**
     * 清理RNBundle目录下的子文件夹，返回清理前的大小
     */
    public double clearBundleCacheAndGetSize(Context context) {
        // Adds up each subdirectory's size before deleting it, and removes that bundle id from
        // bundleInfos so later getBundleInfo calls return an empty info. Loose files in the base
        // dir are neither counted nor removed. Example: subdirectories that getFileSizes reports
        // as 1024 and 2048 return 3072.0.
        BundleFileManager fileManager = WubaRNManager.getInstance().getBundleFileManager(context);

        File baseDir = fileManager.getBundleBaseDir();
        double length = 0;
        if (baseDir.exists() && baseDir.isDirectory()) {
            File[] files = baseDir.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    length += WubaRNFileUtils.getFileSizes(file);
                    String bundleID = file.getName();
                    deleteDirectory(file);
                    bundleInfos.remove(bundleID);
                }
            }
        }
        return length;
    }


    /**
     * Does nothing when no config or no action-log handler is set.
     */
    public void writeActionLog(String pageName, String curPage, String infoJson, HashMap<String, Object> customMaps, String... args) {
        if (wubaRNConfig == null || wubaRNConfig.getWubaActionLogHandler() == null) {
            return;
        }
        wubaRNConfig.getWubaActionLogHandler().writeActionLog(pageName, curPage, infoJson, customMaps, args);
    }

    /**
     * Does nothing without a config or log handler. The fragment registry methods call it to
     * record each registration and lookup.
     */
    public void writeLog(Class<?> clazz, Object... args) {
        if (wubaRNConfig == null || wubaRNConfig.getWubaRNLogHandler() == null) {
            return;
        }
        wubaRNConfig.getWubaRNLogHandler().writeLog(clazz, args);
    }

    /**
     * Deletes the children before the directory, because File.delete fails on a non-empty
     * directory. Returns false only when the path is not an existing directory; otherwise it
     * returns true, whatever the individual deletes return.
     */
    private boolean deleteDirectory(File file) {
        if (!file.exists() || !file.isDirectory()) {
            return false;
        } else {
            File[] files = file.listFiles();
            if (files.length == 0) {
                return file.delete();
            } else {
                for (File child : files) {
                    if (child.isDirectory()) {
                        deleteDirectory(child);
                    } else {
                        child.delete();
                    }
                }
                file.delete();
            }

        }
        return true;
    }

    /**
     * Wraps the failure together with a fixed event bean and passes the request to WubaRNNetCenter
     * for collection.
     */
    private void sendBeiDouException(BeiDouCollectRequest.BeiDouException beiDouException) {
        BeiDouBean beiDouBean = new BeiDouBean("RNSDK初始化");
        BeiDouCollectRequest request = new BeiDouCollectRequest(beiDouBean, beiDouException);
        WubaRNNetCenter.beidouCollectRequest(request);
    }

    /**
     * 新增预加载缓存动态参数
     */
    public void addBuzPreloadDynamicParams(@NonNull String buzAppShort, @NonNull Map<String, ValueGetter> params) {
        // Forwards to BuzParamsManager.INSTANCE under the given business appshort.
        BuzParamsManager.INSTANCE.addBuzPreloadDynamicParams(buzAppShort, params);
    }
}

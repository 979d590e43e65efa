/*
 * Drives one React Native page from its JSON jump protocol: initRN parses the protocol into an
 * RNCommonBean, gets a ReactNative for its bundle id from WubaRNManager and sets up timing
 * statistics. loadCache shows a locally cached bundle when async update is requested and the
 * bundle file exists; otherwise it switches the page to sync mode. doHotUpdate then asks
 * RNUpdateService for the server version and either loads the local bundle or calls
 * downloadBundleAndUpdate, which in sync mode swaps in and shows the new bundle at once but in
 * async mode holds it in mUpdatedReactNative until reloadBundle. Loading waits for the WubaRN
 * preload, after which loadRN registers the fragment id, prefetches business data and starts the
 * root view. Lifecycle, back and activity-result calls go to the current WubaRN, and failures are
 * reported to the bound IWubaRNVector, the manager's exception handler and beidouCollectRequest.
 */
package com.dortefen.rn.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Callback;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dortefen.rn.RNUpdateService;
import com.dortefen.rn.WubaRN;
import com.dortefen.rn.WubaRNCache;
import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.buzpreload.BuzDataPreLoader;
import com.dortefen.rn.common.asyncupdate.AsyncUpdateCallbackHolder;
import com.dortefen.rn.common.asyncupdate.HotUpdateInfo;
import com.dortefen.rn.common.bean.BeiDouBean;
import com.dortefen.rn.common.bean.BundleInfo;
import com.dortefen.rn.common.bean.RNCommonBean;
import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.common.vector.IWubaDataVector;
import com.dortefen.rn.common.vector.IWubaRNVector;
import com.dortefen.rn.debug.WubaRNExceptionHandler;
import com.dortefen.rn.net.WubaRNNetCenter;
import com.dortefen.rn.net.bean.BeiDouCollectRequest;
import com.dortefen.rn.net.bean.BeiDouCollectRequest.BeiDouException;
import com.dortefen.rn.net.bean.RNUpdateBean;
import com.dortefen.rn.performance.RNPerformanceBean;
import com.dortefen.rn.performance.RNUpdateActionLog;
import com.dortefen.rn.strategy.PrefetchBean;
import com.dortefen.rn.strategy.cache.ReactNative;
import com.dortefen.rn.strategy.statistics.WubaRNStatistics;
import com.dortefen.rn.strategy.statistics.operations.APIResponseSSOperation;
import com.dortefen.rn.strategy.statistics.operations.BuzAPISSOperation;
import com.dortefen.rn.strategy.statistics.operations.BuzRenderTimeSSOperation;
import com.dortefen.rn.strategy.statistics.operations.EngineInitSSOperation;
import com.dortefen.rn.strategy.statistics.operations.RNTotalTimeSSOperation;
import com.dortefen.rn.switcher.RNDebugSwitcher;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Expected call order is bind, initRN and registHolder before any loading, because the loading
 * steps read mVector, mRNCommonBean and mReactNative without waiting for them; getBundleid and
 * showContentAndLoadBundle dereference those fields directly.
 */
public class RNCommonPresenter {

    /**
     * Parsed jump protocol; when parsing yields nothing, initRN replaces it with
     * RNCommonBean.getDefaultInstance(), and protocolError still fires if that bean has an empty
     * bundle id.
     */
    private RNCommonBean mRNCommonBean;

    /**
     * 当前页面对应的 reactnative 对象
     */
    private ReactNative mReactNative;
    /**
     * In async mode, the ReactNative of a downloaded bundle while the cached one is still on
     * screen. reloadBundle makes it current; onDestroy releases it if it never was.
     */
    private ReactNative mUpdatedReactNative;

    /**
     * 对应view的真实 Fragment，部分界面因条件关系这里对应用的是普通 Fragment
     */
    private RNCommonFragmentDelegate mRnCommonFragmentDelegate;
    /**
     * Plain Fragment host; loadRN registers it under the fragment id and, when it is an
     * IWubaDataVector, caches its protocol under that id too.
     */
    private Fragment mFragment;
    /**
     * UI callback target; loadRN casts it to Fragment, so a vector that loadRN reaches must be a
     * Fragment, and replaceReactNative passes a null activity when it is not one.
     */
    private IWubaRNVector mVector;
    /**
     * Server response saved by doHotUpdate's onNext; downloadBundleAndUpdate returns immediately
     * while it is null, so a download needs a prior non-null update response.
     */
    private RNUpdateBean mRNUpdateBean;
    /**
     * Set to the application context in initRN, so no Activity is held here.
     */
    private Context mContext;

    /**
     * Taken from WubaRNManager in initRN; when it is null, RNExceptionCallBack drops React
     * exceptions entirely, vector included.
     */
    private WubaRNExceptionHandler mWubaRNExceptionHandler;

    /**
     * 协议参数
     */
    private String mProtocol;
    /**
     * Receives the ReactRootView through overloadReactRootView in loadRN before WubaRN.start runs
     * on it.
     */
    private final IPresenter mPresenter;
    // buz数据请求工具
    private final BuzDataPreLoader buzDataPreLoader = new BuzDataPreLoader();
    /**
     * Built only when the protocol parses, so every use checks for null and pages with a bad
     * protocol record no timestamps.
     */
    private WubaRNStatistics mWubaRNStatistics;
    /**
     * Either "sync" or "async", chosen from the protocol in initRN and copied into the performance
     * bean and RNUpdateActionLog.
     */
    private String mUpdateMode = "sync";
    /**
     * 本页面性能度量的数据
     */
    private final RNPerformanceBean mPerformanceBean = new RNPerformanceBean();

    /**
     * Random id per presenter, sent inside every BeiDouBean so reports from the same page instance
     * can be grouped.
     */
    public final String pid;

    public RNCommonPresenter(IPresenter presenter) {
        this.pid = UUID.randomUUID().toString();
        this.mPresenter = presenter;
    }

    /**
     * Must run before loading, because loadRN returns without starting the page while no vector is
     * bound.
     */
    public void bind(IWubaRNVector vector) {
        this.mVector = vector;
    }

    /**
     * Also stores the raw protocol, which later error reports and getProtocolContent reuse.
     */
    public void initRN(Context context, String protocol) {
        mProtocol = protocol;
        mContext = context.getApplicationContext();

        try {
            // A syntax error leaves mRNCommonBean null, and Gson also yields null for empty input;
            // both cases reach the else branch below.
            mRNCommonBean = new Gson().fromJson(protocol, RNCommonBean.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            String errorStr = "跳转协议解析失败" + ";protocol=" + protocol;
            BeiDouException beiDouException = new BeiDouException(errorStr, e);
            beidouCollectRequest(beiDouException);
        }
        mWubaRNExceptionHandler = WubaRNManager.getInstance().getExceptionHandler();
        //create ReactNative
        if (mRNCommonBean != null) {
            // May return null; every later use of mReactNative outside the load path checks for
            // that.
            mReactNative = WubaRNManager.getInstance().getReactNative(context, mRNCommonBean.getBundleId());
            if (null != mReactNative) {
                // Routes JS and engine exceptions back here through a weak reference, so the
                // WubaRN does not keep this presenter alive.
                mReactNative.getWubaRN().setExceptionCallback(new RNExceptionCallBack(this));
            }
            //统计功能初始化
            if (null == mWubaRNStatistics) {
                // Created once per presenter with five operations and keyed by bundle id; a second
                // initRN call keeps the first instance.
                mWubaRNStatistics = new WubaRNStatistics.Builder()
                        .assemble(new APIResponseSSOperation())
                        .assemble(new BuzAPISSOperation())
                        .assemble(new BuzRenderTimeSSOperation())
                        .assemble(new EngineInitSSOperation())
                        .assemble(new RNTotalTimeSSOperation())
                        .build(mRNCommonBean.getBundleId());
            }
        } else {
            if (mWubaRNExceptionHandler != null) {
                // Reported through the handler only; the vector is told later, when protocolError
                // runs during loading.
                mWubaRNExceptionHandler.handleException(context, new Exception("ProtocolException: protocol is " + mProtocol));
            }
            mRNCommonBean = RNCommonBean.getDefaultInstance();
        }

        if (mRNCommonBean != null) {
            // Fixes the mode for logs and metrics at entry; loadCache may later turn async off on
            // the bean, but this recorded value stays "async".
            mUpdateMode = mRNCommonBean.isAsyncUpdate() ? "async" : "sync";
            mPerformanceBean.mode = mUpdateMode;
            mPerformanceBean.inTime = System.currentTimeMillis();

            RNUpdateActionLog.in(mUpdateMode, mRNCommonBean.getBundleId());
        }
    }

    public RNCommonBean getProtocolData() {
        return mRNCommonBean;
    }

    public void registHolder(RNCommonFragmentDelegate rnCommonFragment) {
        this.mRnCommonFragmentDelegate = rnCommonFragment;
    }

    public void registHolder(Fragment rnSafeCommonFragment) {
        this.mFragment = rnSafeCommonFragment;
    }

    /**
     * Forwards resume only when the host activity is a DefaultHardwareBackBtnHandler, since
     * WubaRN.onResume needs one for hardware back handling.
     */
    public void onResume(Fragment fragment) {
        if (mReactNative != null) {
            if (fragment.getActivity() instanceof DefaultHardwareBackBtnHandler) {
                WubaRNManager.getInstance().writeLog(RNCommonPresenter.class, "onResume");
                mReactNative.getWubaRN().onResume(fragment.getActivity(), (DefaultHardwareBackBtnHandler) fragment.getActivity());
            }
        }
    }

    public void onPause(Fragment fragment) {
        if (mReactNative != null) {
            WubaRNManager.getInstance().writeLog(RNCommonPresenter.class, "onPause");
            mReactNative.getWubaRN().onPause(fragment.getActivity());
        }
    }

    /**
     * 1.释放Buz数据预加载工具
     * 2.释放WubaRN对象
     * 2.取消注册FragmentId
     * 3.清除缓存数据
     */
    public void onDestroy(Fragment fragment) {
        // Runs even when no ReactNative exists, so pending business requests are always released.
        buzDataPreLoader.release();
        if (mReactNative != null) {
            WubaRNManager.getInstance().writeLog(RNCommonPresenter.class, "onDestroy");
            mReactNative.getWubaRN().onDestroy(fragment.getActivity());
            // A downloaded async bundle that reloadBundle never swapped in is released here as
            // well; otherwise it would outlive the page.
            if (mUpdatedReactNative != null) {
                mUpdatedReactNative.getWubaRN().onDestroy(fragment.getActivity());
            }
            // Read from the current WubaRN, the same id loadRN registered, so the manager and
            // cache entries added there are removed here.
            int fragmentId = getFragmentId();
            WubaRNManager.getInstance().removeRNFragment(fragmentId);
            WubaRNManager.getInstance().removeWubaRNTrigger(fragmentId);

            //清除缓存的异步更新回调
            AsyncUpdateCallbackHolder.getInstance().removeCache(getFragmentId());
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mReactNative != null) {
            mReactNative.getWubaRN().onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Wraps the raw protocol under a "content" key, e.g. {"a":1} becomes {"content":{"a":1}};
     * returns an empty string when the protocol is not a JSON object.
     */
    public String getProtocolContent() {
        try {
            JSONObject jsonObject = new JSONObject(mProtocol);
            JSONObject jsonObjectContent = new JSONObject();
            jsonObjectContent.put("content", jsonObject);
            return jsonObjectContent.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * protocol error : mRNCommonBean、mProtocol 协议未对应上javabean,2、bundleid为空
     */
    private void protocolError() {
        // Tells the vector about a protocol that did not parse, is empty or has no bundle id; it
        // is called after each load step, so a bad protocol surfaces as soon as the page reacts.
        if (mRNCommonBean == null || TextUtils.isEmpty(mProtocol) || TextUtils.isEmpty(mRNCommonBean.getBundleId())) {
            if (mVector != null) {
                mVector.exception(new Exception("ProtocolException: protocol is " + mProtocol));
            }
        }
    }

    /**
     * 异步热更新且本地bundle存在时，直接加载本地缓存显示；否则降级为同步热更新
     */
    public Observable<Boolean> loadCache(final ReactRootView reactRootView) {
        // The cached path needs an existing ReactNative, its bundle file on disk and async mode;
        // any other case falls through to doHotUpdate in sync style.
        if (mReactNative == null
                || !mReactNative.getBundleInfo().isBundleFileExist()
                || mRNCommonBean == null || !mRNCommonBean.isAsyncUpdate()) {
            protocolError();
            // Turning async off here makes doHotUpdate show hot-update progress and load the
            // bundle itself, since nothing cached was shown.
            if (mRNCommonBean != null && mRNCommonBean.isAsyncUpdate()) {
                // 异步热更新但本地没有可用的bundle，降级为同步热更新
                mRNCommonBean.setAsyncUpdate(false);
            }
            // Emits true in both paths, so subscribers cannot tell from the value whether cached
            // content was shown.
            return Observable.just(true);
        }

        // Deferred until subscription and run on the main thread, because showContentAndLoadBundle
        // touches the view; onCompleted is never emitted.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                showContentAndLoadBundle(reactRootView);
                subscriber.onNext(true);
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 请求单个bundle的更新信息：本地版本即最新且文件存在时直接加载，否则下载新bundle；
     * 异步热更新时通过AsyncUpdateCallbackHolder回调检查结果
     */
    public void doHotUpdate(final ReactRootView reactRootView) {
        // Returns without any callback, so the vector never leaves its current state for this
        // call.
        if (mRNCommonBean == null || reactRootView == null) {
            return;
        }

        if (mWubaRNStatistics != null) {
            mWubaRNStatistics.recordTimeStamp("RN_fetch_bundle_start", System.currentTimeMillis());
        }
        mPerformanceBean.getResourceStart = System.currentTimeMillis();

        // Only sync mode shows hot-update progress; in async mode the cached bundle is already on
        // screen.
        if (null != mVector && !mRNCommonBean.isAsyncUpdate()) {
            mVector.startHotUpdate();
            protocolError();
        }

        // Sends the current bundle version, or "0" when no ReactNative exists, together with the
        // engine core version.
        RNUpdateService.getInstance().requestSingleBundleUpdate(
                mRNCommonBean.getBundleId(),
                mReactNative == null ? "0" : mReactNative.getBundleInfo().getVersion(),
                WubaRNManager.getInstance().getCoreVersion()
        ).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Subscriber<RNUpdateBean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        WubaRNManager.getInstance().writeLog(RNCommonPresenter.class, "doHotUpdate catch error, exception: ", Log.getStackTraceString(e));
                        String msg = "getResource返回异常(请求失败)";
                        BeiDouException beidouException = new BeiDouException(msg, e);
                        beidouCollectRequest(beidouException);
                        if (mWubaRNStatistics != null) {
                            mWubaRNStatistics.recordTimeStamp("RN_fetch_bundle_end", System.currentTimeMillis());
                        }
                        mPerformanceBean.getResourceEnd = System.currentTimeMillis();
                        String localVersion = getRNCacheVersion();
                        // Async listeners learn that the check ended with no remote version and
                        // hasNew false, so they keep the cached bundle.
                        if (mRNCommonBean.isAsyncUpdate()) {
                            AsyncUpdateCallbackHolder.getInstance().onCheckForUpdate(getFragmentId(),
                                    null, new HotUpdateInfo(mRNCommonBean.getBundleId(), localVersion,
                                            "",
                                            false));
                        }

                        WubaRNLogger.e(e);
                        // Failures while reporting are logged so they cannot escape onError.
                        try {
                            reportException(e);
                        } catch (Exception ex) {
                            WubaRNLogger.e(ex);
                        }
                    }

                    @Override
                    public void onNext(RNUpdateBean rnUpdateBean) {
                        WubaRNManager.getInstance().writeLog(RNCommonPresenter.class, "request single bundle update response: ", rnUpdateBean);
                        if (mWubaRNStatistics != null) {
                            mWubaRNStatistics.recordTimeStamp("RN_fetch_bundle_end", System.currentTimeMillis());
                        }
                        mPerformanceBean.getResourceEnd = System.currentTimeMillis();
                        String remoteVer = rnUpdateBean == null ? "null" : String.valueOf(rnUpdateBean.getVer());
                        String localVersion = getRNCacheVersion();
                        // A null response is only reported; nothing is loaded or downloaded for
                        // it.
                        if (rnUpdateBean == null) {
                            String msg = "getResource返回内容为空";
                            BeiDouException beidouException =
                                    new BeiDouException(
                                            msg, new Throwable("rnUpdateBean==null"));
                            beidouCollectRequest(beidouException);
                            return;
                        }
                        if (mRNCommonBean.isAsyncUpdate()) {
                            // E.g. local "12", remote "13" gives true; remote "0" or an equal "12"
                            // gives false; with no ReactNative the local version is "" and any
                            // nonzero remote counts as new.
                            boolean hasNew = !remoteVer.equals("0") && !localVersion.equals(remoteVer);
                            HotUpdateInfo hotUpdateInfo = new HotUpdateInfo(mRNCommonBean.getBundleId(), localVersion, remoteVer, hasNew);
                            AsyncUpdateCallbackHolder.getInstance().onCheckForUpdate(getFragmentId(), null, hotUpdateInfo);
                        }
                        // The download step reads the bundle id from this bean, so it is filled in
                        // before saving.
                        rnUpdateBean.setBundleId(mRNCommonBean.getBundleId());
                        mRNUpdateBean = rnUpdateBean;
                        File file = WubaRNManager.getInstance().getBundleFileManager(mContext)
                                .getBundleFileByID(mRNCommonBean.getBundleId());
                        //更新单个包响应校验
                        if (mReactNative != null &&
                                !TextUtils.isEmpty(mReactNative.getBundleInfo().getVersion()) &&
                                (rnUpdateBean.getVer() == 0 || mReactNative.getBundleInfo().getVersion().equals(String.valueOf(rnUpdateBean.getVer()))) &&

                                file != null && file.exists() ) {
                            if (file.exists()) {
                                //加载已下载的bundle文件
                                if (!mReactNative.getWubaRN().isHadLoadBuz()) {
                                    WubaRNManager.getInstance().writeLog(RNCommonPresenter.class, "doHotUpdate: bundle file exists=true, file=", file.getAbsolutePath(), ", WubaRN.isHadLoadBuz==false, showContentAndLoadBundle() exec");
                                    if (!mRNCommonBean.isAsyncUpdate()) {
                                        showContentAndLoadBundle(reactRootView);
                                    }
                                } else {
                                    WubaRNManager.getInstance().writeLog(RNCommonPresenter.class, "doHotUpdate: bundle file exists=true, file=", file.getAbsolutePath(), ", WubaRN.isHadLoadBuz==true, exec mVector.completeLoadBundle()");
                                    mVector.completeLoadBundle();
                                    protocolError();
                                }
                            } else {
                                WubaRNManager.getInstance().writeLog(RNCommonPresenter.class,
                                        "bundle hot update failed. bundleId=", mReactNative != null ? mReactNative.getBundleID() : "null", ", rnUpdateBean.ver=", rnUpdateBean.getVer(), ", original bundle version=", (mReactNative != null && mReactNative.getBundleInfo() != null && mReactNative.getBundleInfo().getVersion() != null) ? mReactNative.getBundleInfo().getVersion() : "empty", ", bundleFile=", file.getAbsolutePath());
                                String msg = "bundle热更新失败";
                                BeiDouException beidouException = new BeiDouException(msg, new Throwable("patch版本号一致但是本地文件不存在"));
                                beidouCollectRequest(beidouException);
                            }
                        } else {
                            WubaRNManager.getInstance().writeLog(RNCommonPresenter.class,
                                    "doHotUpdate: start downloadBundleAndUpdate(), original bundle version=",
                                    (mReactNative != null && mReactNative.getBundleInfo() != null && mReactNative.getBundleInfo().getVersion() != null) ? mReactNative.getBundleInfo().getVersion() : "empty",
                                    ", server version=", rnUpdateBean.getVer(), ", bundle file exist=", (file != null && file.exists()));
                            // Covers a newer server version, a missing ReactNative, an empty local
                            // version or a missing bundle file.
                            downloadBundleAndUpdate(reactRootView);
                        }

                    }
                });
    }

    /**
     * Returns 0 when no WubaRN exists; downloadBundleAndUpdate treats 0 as having no id to copy.
     */
    private int getFragmentId() {
        if (mReactNative != null && mReactNative.getWubaRN() != null) {
            return mReactNative.getWubaRN().getFragmentID();
        }
        return 0;
    }

    /**
     * 下载新bundle包：同步热更新时替换当前的ReactNative并直接加载，异步热更新时通知更新就绪，reloadBundle时再替换
     */
    public void downloadBundleAndUpdate(final ReactRootView reactRootView) {
        if (mRNUpdateBean == null) return;

        mPerformanceBean.bundleStart = System.currentTimeMillis();
        // The version of the bundle in use before the download replaces mReactNative.
        final String oldVersion = getRNCacheVersion();
        // The BeiDouBean lets the update service attach this page's bundle id, protocol and pid to
        // its own reports.
        RNUpdateService.getInstance().downloadZipAndUpdate(mContext, mRNUpdateBean, true,
                new BeiDouBean(
                        getBundleid(),
                        mProtocol, pid
                )
        ).filter(new Func1<BundleInfo, Boolean>() {
            @Override
            public Boolean call(BundleInfo bundleInfo) {
                // Emissions with no info or no bundle file on disk are dropped, which means
                // neither onNext nor onError runs for them and the page is left as it is.
                return bundleInfo != null && new File(bundleInfo.getBundlePath()).exists();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).concatMap(new Func1<BundleInfo, Observable<BundleInfo>>() {
            @Override
            public Observable<BundleInfo> call(BundleInfo bundleInfo) {
                // Read before a sync replace so the new WubaRN keeps the id that loadRN
                // registrations and onDestroy cleanup rely on.
                int currentFragmentId = getFragmentId();
                ReactNative reactNative = WubaRNManager.getInstance().createReactNative(mContext, bundleInfo);
                // In async mode the cached bundle stays on screen, and current, until reloadBundle.
                if (mRNCommonBean.isAsyncUpdate()) {
                    mUpdatedReactNative = reactNative;
                } else {
                    replaceReactNative(reactNative);
                }
                WubaRN wubaRN = reactNative.getWubaRN();
                if (currentFragmentId != 0) {
                    wubaRN.setFragmentID(currentFragmentId);
                }
                wubaRN.setExceptionCallback(new RNExceptionCallBack(RNCommonPresenter.this));
                return Observable.just(bundleInfo);
            }
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Subscriber<BundleInfo>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                String errorMsg = Log.getStackTraceString(e);
                                WubaRNManager.getInstance().writeLog(RNCommonPresenter.class, "downloadBundleAndUpdate catch error, error: ", errorMsg);
                                WubaRNLogger.e(errorMsg);
                                String msg = "下载bundle文件:下载失败";
                                BeiDouException beidouException = new BeiDouException(msg, e.getMessage(), errorMsg);
                                beidouCollectRequest(beidouException);
                                mPerformanceBean.bundleEnd = System.currentTimeMillis();
                                if (null != mRNCommonBean && mRNCommonBean.isAsyncUpdate()) {
                                    AsyncUpdateCallbackHolder.getInstance().onUpdateFailed(getFragmentId(), null, new HotUpdateInfo());
                                }
                                try {
                                    // Deletes the downloaded zip after a failure so a later
                                    // attempt does not find a partial file.
                                    File file = WubaRNManager.getInstance().getBundleFileManager(mContext)
                                            .getDownloadBuzBundleZip(mRNCommonBean.getBundleId());
                                    if (null != file && file.exists()) {
                                        file.delete();
                                    }
                                    reportException(e);
                                } catch (Exception exception) {
                                    WubaRNManager.getInstance().writeLog(RNCommonPresenter.class, "downloadBundleAndUpdate catch exception, exception: ", Log.getStackTraceString(exception));
                                    WubaRNLogger.e(exception);
                                }
                            }

                            @Override
                            public void onNext(BundleInfo bundleInfo) {
                                if (isDebug()) {
                                    WubaRNLogger.d("SingleUpdate:start load " + mReactNative.getBundleInfo().getBundlePath());
                                    Toast.makeText(mContext, "开始加载:" + mReactNative.getBundleInfo().getBundlePath(), Toast.LENGTH_LONG).show();
                                }
                                WubaRNManager.getInstance().writeLog(RNCommonPresenter.class, "downloadBundleAndUpdate success: bundleInfo=", bundleInfo);
                                mPerformanceBean.bundleEnd = System.currentTimeMillis();
                                // The server version from the update response, reported with
                                // oldVersion, e.g. "12" to "13".
                                String newVersion = String.valueOf(mRNUpdateBean.getVer());
                                // Async mode only announces readiness and keeps the old bundle
                                // visible; sync mode shows the new bundle right away.
                                if (mRNCommonBean.isAsyncUpdate()) {
                                    AsyncUpdateCallbackHolder.getInstance().onUpdateReady(getFragmentId(), null, new HotUpdateInfo(mRNCommonBean.getBundleId(), oldVersion, newVersion));
                                    if (mVector != null) mVector.completeHotUpdate();
                                } else {
                                    showContentAndLoadBundle(reactRootView);
                                }
                            }
                        }

                );
    }

    /**
     * Returns "" when there is no ReactNative or bundle info, which update checks compare as an
     * unknown local version.
     */
    private String getRNCacheVersion() {
        if (mReactNative != null && mReactNative.getBundleInfo() != null) {
            return mReactNative.getBundleInfo().getVersion();
        }
        return "";
    }

    /**
     * Needs a non-null mReactNative; returns silently when its bundle info is missing or empty or
     * the root view is null.
     */
    public void showContentAndLoadBundle(ReactRootView reactRootView) {
        if (mReactNative.getBundleInfo() == null || mReactNative.getBundleInfo().isEmpty() || reactRootView == null) {
            return;
        }
        if (mVector != null) {
            mVector.startLoadBundle();
        }
        load(reactRootView);
    }

    /**
     * Does nothing outside async mode; with no pending download it reloads the current bundle into
     * the given view.
     */
    public void reloadBundle(ReactRootView reactRootView) {
        if (null != mRNCommonBean && mRNCommonBean.isAsyncUpdate()) {
            if (mUpdatedReactNative != null) {
                replaceReactNative(mUpdatedReactNative);
                mUpdatedReactNative = null;
            }
            showContentAndLoadBundle(reactRootView);
        }
    }

    /**
     * Makes the given ReactNative current and releases the one it replaces.
     */
    private void replaceReactNative(ReactNative reactNative) {
        if (mReactNative != null) {
            mReactNative.getWubaRN().onDestroy(mVector instanceof Fragment ? ((Fragment) mVector).getActivity() : null);
        }
        mReactNative = reactNative;
    }

    /**
     * Starting is deferred to the preload callback, so the root view is only handed to WubaRN
     * after its engine has finished preloading.
     */
    public void load(ReactRootView reactRootView) {
        WubaRNManager.getInstance().writeLog(RNCommonPresenter.class, "WubaRN start load");
        WubaRN.PreloadListener preloadListener = new WubaRN.PreloadListener() {
            @Override
            public void preloading() {
            }

            @Override
            public void preloadFinish(WubaRN wubaRN) {
                WubaRNManager.getInstance().writeLog(RNCommonPresenter.class, "WubaRN preload finish");
                WubaRNLogger.i("WubaRN start load");
                if (mWubaRNStatistics != null) {
                    mWubaRNStatistics.recordTimeStamp("RN_start", System.currentTimeMillis());
                }
                // The listener captures reactRootView, so the view given to load is the one
                // started later.
                loadRN(reactRootView);
            }
        };
        mReactNative.getWubaRN().observePreload(preloadListener);
    }

    /**
     * False when there is no ReactNative or WubaRN as well as when the business bundle has not
     * run.
     */
    public boolean isBundleHadLoaded() {
        return mReactNative != null && mReactNative.getWubaRN() != null && mReactNative.getWubaRN().isHadLoadBuz();
    }

    public boolean isDebug() {
        return RNDebugSwitcher.getInstance().isDebug();
    }

    /**
     * These four helpers send fixed lifecycle event names to JS, each without parameters.
     */
    public void emitPageWillResume2JS() {
        emitEvent2React("view_will_resume", null);
    }

    public void emitPageResumed2JS() {
        emitEvent2React("view_resume", null);
    }

    public void emitPageWillPause2JS() {
        emitEvent2React("view_will_pause", null);
    }

    public void emitPagePaused2JS() {
        emitEvent2React("view_pause", null);
    }

    /**
     * Routes back presses into the React instance so JS can handle them; ignored when no
     * ReactNative exists.
     */
    public void onBackPressed() {
        if (mReactNative != null) {
            mReactNative.getWubaRN().getReactInstanceManager().onBackPressed();
        }
    }

    /**
     * Events are dropped while no ReactNative exists.
     */
    public void emitEvent2React(String eventName, Object params) {
        if (mReactNative != null) {
            mReactNative.getWubaRN().emitEvent2React(eventName, params);
        }
    }

    /**
     * Requires initRN to have run, since mRNCommonBean is dereferenced directly.
     */
    public String getBundleid() {
        return mRNCommonBean.getBundleId();
    }

    /**
     * 性能埋点
     *
     * @param eventName 埋点：事件名
     * @param startTime 事件时间
     */
    public void statistics(String eventName, long startTime) {
        if (mWubaRNStatistics == null) return;
        mWubaRNStatistics.recordTimeStamp(eventName, startTime);
    }

    /**
     * 预加载完成后，加载 RN 页面
     *
     * @param reactRootView RN 容器 View
     */
    private void loadRN(ReactRootView reactRootView) {
        WubaRNManager.getInstance().writeLog(RNCommonPresenter.class, "WubaRN start loadRN");

        // Without a bound vector nothing is started, and completeLoadBundle is never called.
        if (mVector == null) return;

        BundleInfo bundleInfo = mReactNative.getBundleInfo();
        // Resumes the React host before start so the instance is active when the component mounts.
        onResume((Fragment) mVector);
        emitPageResumed2JS();
        if (mPresenter != null) {
            mPresenter.overloadReactRootView(reactRootView);
        }
        int currentFragmentId = getFragmentId();
        if (mRnCommonFragmentDelegate != null) {
            // Registrations here are keyed by the WubaRN fragment id and removed by onDestroy
            // using the same id.
            WubaRNManager.getInstance().registRNFragmentByFragmentID(currentFragmentId, mRnCommonFragmentDelegate);
            RNCommonFragment rnCommonFragment = mRnCommonFragmentDelegate.getRealFragment();
            //缓存RN跳转协议
            if (rnCommonFragment != null) {
                WubaRNCache.getInstance().addJumpProtocol(currentFragmentId, rnCommonFragment.getProtocolContent());
            }
        }
        if (mFragment != null) {
            WubaRNManager.getInstance().registFragmentByFragmentID(currentFragmentId, mFragment);
            if (mFragment instanceof IWubaDataVector) {
                IWubaDataVector fragment = (IWubaDataVector) mFragment;
                WubaRNCache.getInstance().addJumpProtocol(currentFragmentId, fragment.getProtocol());
            }
        }
        mPerformanceBean.excuteFinish = System.currentTimeMillis();
        //prefetch data request
        buzDataPreLoader.startBuzRequests(bundleInfo.getBundleID());
        mReactNative.getWubaRN().loadBuzBundle(bundleInfo, mPerformanceBean);
        // In debug the fixed component name "Wuba" is started instead of the bundle's own
        // component.
        mReactNative.getWubaRN().start(reactRootView, RNDebugSwitcher.getInstance().isDebug() ? "Wuba" : bundleInfo.getComponentName(), bundleInfo.getInitParams(), bundleInfo.getBundleID());

        if (mVector != null) {
            WubaRNManager.getInstance().writeLog(RNCommonPresenter.class, "WubaRN mVector.completeLoadBundle()");
            mVector.completeLoadBundle();
            protocolError();
        }

        if (mWubaRNStatistics != null) {
            mWubaRNStatistics.recordTimeStamp("RN_ready", System.currentTimeMillis());
        }

        WubaRNManager.getInstance().writeLog(RNCommonPresenter.class, "WubaRN loadRN succeed");
    }

    public void prefetchBuz(PrefetchBean prefetchBean, Callback callBack) {
        buzDataPreLoader.prefetch(prefetchBean, callBack, getBundleid());
    }

    /**
     * 异常统计
     *
     * @param e 上报的异常
     */
    private void reportException(Throwable e) {
        if (mVector != null && !mRNCommonBean.isAsyncUpdate()) {
            mVector.exception(new Exception(e));
            if (mRNCommonBean.getParams() != null) {
                mVector.showTitleBarOrNot(mRNCommonBean.getParams().isShow_error_navi(), false);
            }
        }

        // The manager's current handler is looked up on each call instead of using
        // mWubaRNExceptionHandler.
        WubaRNExceptionHandler exceptionHandler = WubaRNManager.getInstance().getExceptionHandler();
        if (null != exceptionHandler) {
            exceptionHandler.handleException(mContext, e);
        }
    }

    /**
     * 北斗接口上报
     */
    private void beidouCollectRequest(BeiDouException beidouException) {

        //正确收集不同业务
        String bundleId = mRNCommonBean == null ? "1" : mRNCommonBean.getBundleId();
        BeiDouCollectRequest beiDouCollectRequest = new BeiDouCollectRequest(new BeiDouBean(
                bundleId,
                mProtocol, pid
        ), beidouException);

        WubaRNNetCenter.beidouCollectRequest(beiDouCollectRequest);
    }

    /**
     * Receives WubaRN exceptions and forwards them to the presenter's vector and exception handler
     * while the presenter is still reachable.
     */
    private static class RNExceptionCallBack implements WubaRN.ExceptionCallBack {
        // 使用弱引用 避免内存泄露
        private final WeakReference<RNCommonPresenter> mWeakPresenter;


        public RNExceptionCallBack(RNCommonPresenter rnCommonPresenter) {
            this.mWeakPresenter = new WeakReference<>(rnCommonPresenter);
        }

        @Override
        public void catchException(Exception e) {
            RNCommonPresenter rnCommonPresenter = mWeakPresenter.get();
            if (e != null && rnCommonPresenter != null) {

                // With no handler the exception is dropped before the vector is told, so both are
                // skipped together.
                if (rnCommonPresenter.mWubaRNExceptionHandler == null) {
                    //如果mWubaRNExceptionHandler 为空，不处理exception
                    return;
                }

                if (null != rnCommonPresenter.mVector) {
                    rnCommonPresenter.mVector.exception(e);
                }

                rnCommonPresenter.mWubaRNExceptionHandler.handleException(rnCommonPresenter.mContext, e);
            }
        }
    }
}

/*
 * Responds to the app-start event by setting up, in order, OOM size reporting, the Rx network and
 * storage layer, logging, action logging, React Native package registration, the RN manager and
 * the RN test entry. It also subscribes to push notification clicks and arriving push messages.
 * Both are forwarded as target, action and data to the JS side of the RN fragment shown by the
 * current activity, but only when that activity is an RN container. The Application from the start
 * event is kept in a static field that getApplicationContext and initActionLog read, so both
 * depend on onAppCreate having run first.
 */
package com.valmevio.collegernimpl.cube;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.valmevio.basekit.kit.basekit.ActivityManagers;
import com.valmevio.cofigkit.kit.ConfigStorage;
import com.valmevio.collegernimpl.kit.activities.RNActivity;
import com.valmevio.collegernimpl.kit.config.RNCollegeConfig;
import com.valmevio.collegernimpl.kit.config.actionlog.IHeaderInfoImpl;
import com.valmevio.collegernimpl.kit.config.actionlog.INetWorkImpl;
import com.valmevio.collegernimpl.kit.interfaces.IRNCollegeContainer;
import com.valmevio.collegernimpl.kit.rnbridge.ValmeVioReactPackage;
import com.valmevio.collegernimpl.kit.utils.CommonHeaderImpl;
import com.valmevio.collegernimpl.kit.utils.LogUtils;
import com.valmevio.collegernimpl.kit.utils.ProcessUtil;
import com.valmevio.pushapi.events.PushMessageArrivedEvent;
import com.valmevio.pushapi.events.PushNotificationClickedEvent;
import com.valmevio.pushapi.interfaces.INotificationClick;
import com.valmevio.pushapi.interfaces.IPushMessageArrived;
import com.dortefen.actionlog.ActionLogSDK;
import com.dortefen.androidcomponent.annotation.Subscribe;
import com.dortefen.androidcomponent.event.AppStartEvent;
import com.dortefen.androidcomponent.subscribeevent.SubScribeService;
import com.dortefen.commoncode.network.monitor.OOMReporter;
import com.dortefen.commoncode.network.monitor.ReportLog;
import com.dortefen.commoncode.network.rx.RxHttpEngineBuilder;
import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.WubaRNTrigger;
import com.dortefen.rn.base.WubaBaseReactPackage;
import com.dortefen.rn.common.RNPackageContainer;
import com.dortefen.rn.common.RNPackageExport;
import com.dortefen.rn.debug.WubaRNExceptionHandler;
import com.dortefen.rn.support.WubaRNRCTPackage;
import com.dortefen.rn.support.test.WubaRNTestManager;
import com.dortefen.rn.switcher.RNDebugSwitcher;
import com.dortefen.rn.switcher.RNHostSwitcher;
import com.dortefen.rx.RxDataManager;
import com.dortefen.rx.utils.SubscriberAdapter;

import java.util.Arrays;

import rx.Subscriber;

public class RNLifeCycle extends SubScribeService implements INotificationClick, IPushMessageArrived {

    /**
     * 15 * 1024 * 1024 = 15,728,640 bytes, returned to the OOM reporter as its custom response
     * size threshold.
     */
    private final static int sizeLimit = 15 * 1024 * 1024;
    /**
     * Null until onAppCreate assigns it from the start event.
     */
    private static Application application;


    @Override
    public void onAppCreate(AppStartEvent appStartEvent) {
        Log.d("ComponentLifeCycle", "LifecycleA," + ProcessUtil.getProcessName());

        // Must be assigned before initActionLog runs, because that method reads it through
        // getApplicationContext.
        application = appStartEvent.getApplication();

        initOomReporter();

        initRxData(application);

        initLogUtils();

        initActionLog();

        SharedPreferences sharedPreferences = application.getApplicationContext().getSharedPreferences("KEY_RN_INIT_SP", Context.MODE_PRIVATE);

        registerRnPackages();

        initRnManager(application);

        initRnTest();
    }

    @Subscribe
    @Override
    public void notificationClick(PushNotificationClickedEvent pushNotificationClickedEvent) {
        Log.d("RNPush", "notificationClick: the rn receive the notification clicked event");

        // Only the foreground activity is considered; with no current activity the click is
        // dropped.
        Activity currentActivity = ActivityManagers.Companion.getINSTANCE().getCurrentActivity();
        if (currentActivity == null) {
            return;
        }
        // Activities that are not RN containers ignore the event, and the cast below relies on
        // this check.
        if (currentActivity instanceof IRNCollegeContainer) {

            WritableMap params = Arguments.createMap();
            params.putString("target", pushNotificationClickedEvent.getTarget());
            params.putString("action", pushNotificationClickedEvent.getAction());
            params.putString("data", pushNotificationClickedEvent.getData());
            // Sends the map to JS under the fixed event name "notificationClick", aimed at the
            // container's current RN fragment.
            WubaRNTrigger.get(((IRNCollegeContainer) currentActivity).getCurrentRNFragment())
                    .emitEvent2JS("notificationClick", params);
        }
    }

    @Subscribe
    @Override
    public void messageArrived(PushMessageArrivedEvent event) {
        Log.d("RNMsg", "receive the push message arrived");

        // Same guards as notificationClick: no current activity, or one that is not an RN
        // container, means the message is dropped.
        Activity currentActivity = ActivityManagers.Companion.getINSTANCE().getCurrentActivity();
        if (currentActivity == null) {
            return;
        }
        if (currentActivity instanceof IRNCollegeContainer) {

            WritableMap params = Arguments.createMap();
            params.putString("target", event.getTarget());
            params.putString("action", event.getAction());
            params.putString("data", event.getData());

            // TextUtils.isEmpty treats both null and "" as empty, and that case falls back to the
            // generic "messageArrived" event. Otherwise the action string itself becomes the JS
            // event name: an action of "refresh" emits an event named "refresh" carrying the same
            // map.
            if (TextUtils.isEmpty(event.getAction())) {
                WubaRNTrigger.get(((IRNCollegeContainer) currentActivity).getCurrentRNFragment())
                        .emitEvent2JS("messageArrived", params);
            } else {
                WubaRNTrigger.get(((IRNCollegeContainer) currentActivity).getCurrentRNFragment())
                        .emitEvent2JS(event.getAction(), params);
            }

        }
    }

    /**
     * Returns the Application saved in onAppCreate, or null if it has not run yet.
     */
    public static Context getApplicationContext() {
        return application;
    }

    /**
     * 初始化日志系统
     */
    private void initLogUtils() {
        LogUtils.init(true);
    }

    /**
     * 注册rn的packages
     */
    private void registerRnPackages() {
        // Both registrations use the same base-package class as key, and each export builds a new
        // package instance whenever getPackage is called.
        RNPackageContainer.getInstance().registPackage(WubaBaseReactPackage.class, new RNPackageExport<WubaBaseReactPackage>() {
            @Override
            public WubaBaseReactPackage getPackage() {
                return new ValmeVioReactPackage();
            }
        });
        RNPackageContainer.getInstance().registPackage(WubaBaseReactPackage.class, new RNPackageExport<WubaBaseReactPackage>() {
            @Override
            public WubaBaseReactPackage getPackage() {
                return new WubaRNRCTPackage();
            }
        });
    }

    /**
     * 初始化rx系统
     */
    private void initRxData(final Application application) {
        // The process name is read up front only so it can go into the failure log.
        String processName = ProcessUtil.getProcessName();
        // Any Throwable from building or preparing the network engine is logged and swallowed, so
        // storage preparation below still runs.
        try {
            RxHttpEngineBuilder build = new RxHttpEngineBuilder(application)
                    .setCommonHeader(CommonHeaderImpl.getInstance());
            RxDataManager.prepareNet(build.build());
        } catch (Throwable t) {
            LogUtils.d("initRxDataManager", "initRxDataManager.withNet processName=" + processName, t);
        }

        // The main process prepares storage through a subscriber that only logs errors and does
        // nothing on values or completion. Every other process calls the sub-process variant
        // instead.
        if (ProcessUtil.isMainProcess(application)) {
            com.dortefen.rx.RxDataManager.getInstance().prepareStorageInMainProcess(application).subscribe(new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    LogUtils.e("WubaRN", Log.getStackTraceString(e));
                }

                @Override
                public void onNext(Boolean aBoolean) {

                }
            });
        } else {
            com.dortefen.rx.RxDataManager.getInstance().prepareStorageInSubProcess(application);
        }
    }

    private void initOomReporter() {
        // Responses that reach the sizeLimit threshold are logged with their URL and the report's
        // JSON.
        OOMReporter.with(new OOMReporter.IReport() {

            @Override
            public void onSizeLimitHit(ReportLog reportLog) {
                LogUtils.d("http limit - " + reportLog.url + reportLog.json());
            }

            @Override
            public long customResponseSize() {
                return sizeLimit;
            }
        });
    }

    /**
     * 初始化RN
     */
    private void initRnManager(Application application) {


        SharedPreferences sharedPreferences = this.application.getSharedPreferences("KEY_RN_INIT_SP", Context.MODE_PRIVATE);
        //关闭dialog提示
        RNDebugSwitcher.getInstance().turnOff();
        // The start time is captured here so onNext can log how long RN initialization took.
        final long start = System.currentTimeMillis();

        // Configures the RN manager and starts initialization, with the result arriving through
        // the subscriber. A true result logs success, false logs an init error, and a thrown error
        // goes to onError.
        new WubaRNManager.Initiater()
                //设置插件初始化的主组件，也就是要启动的第一个名字
                .setMainComponentName("")
                //设置异常处理插件
                .setExceptionHandlerCreator(new RNExceptionHandlerCreator())
                //数据统计插件，自己实现接口，
                .setStatisticsHandler(new WubaRNStatistics())
                //设置其他配置类
                .setWubaRNConfig(new RNCollegeConfig())
                //设置是否是debug版本
                .isDebuggable(false)
                //rn对应的android模块号
                .setAppshort("5857")
                //是否覆盖已存在的rn模块
                .canOverrideExistingModule(false)
                //调用初始化方法
                .init(application)
                .subscribe(new SubscriberAdapter<Boolean>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        LogUtils.e("WubaRN", "init error", e);
                    }

                    @Override
                    public void onNext(Boolean initSuccess) {
                        super.onNext(initSuccess);
                        long end = System.currentTimeMillis();
                        Log.d("WubaRN", "xyz init time=" + (end - start));
                        if (initSuccess.booleanValue()) {
                            LogUtils.d("WubaRN", "init success");
                        } else {
                            LogUtils.e("WubaRN", "init error");
                        }
                    }
                });

        // The host switcher state is chosen from the shared config's debug flag: 8 when debug is
        // on, otherwise 7.
        if (ConfigStorage.Companion.getInstance().getIsDebug()) {
            RNHostSwitcher.getInstance().switchState(8);
        } else {
            RNHostSwitcher.getInstance().switchState(7);
        }

    }

    /**
     * Supplies an exception handler whose handleException has an empty body, so nothing is done
     * with exceptions routed to it.
     */
    private static class RNExceptionHandlerCreator implements WubaRNManager.Initiater.ExceptionHandlerCreator {
        @Override
        public WubaRNExceptionHandler create() {
            return new WubaRNExceptionHandler() {
                @Override
                public void handleException(Context context, Throwable exception) {
                }
            };
        }
    }

    /**
     * Statistics records only go to the debug log, with the varargs shown by Arrays.toString, for
     * example "params= [a, b]".
     */
    private static class WubaRNStatistics implements WubaRNManager.Initiater.StatisticsHandler {
        @Override
        public void record(String pagetype, String actiontype, String... actionParams) {
            LogUtils.d("pagetype = " + pagetype + " actiontype= " + actiontype + " params= " + Arrays.toString(actionParams));
        }
    }

    /**
     * 初始化ActionLog
     */
    private void initActionLog() {
        // The config is filled with network, header and product id before init, and init uses the
        // static application set in onAppCreate.
        final ActionLogSDK.Config config = new ActionLogSDK.Config();
        config.setNetWork(new INetWorkImpl());
        config.setIHeaderInfo(new IHeaderInfoImpl());
        config.setProductID("42");

        ActionLogSDK.debug(true);
        ActionLogSDK.init(getApplicationContext(), config);
    }

    /**
     * 初始化RNTEST
     */
    private void initRnTest() {
        // When the test entry launches a page, the debug switcher is turned back on before
        // RNActivity starts with the URL, undoing the turnOff done in initRnManager.
        WubaRNTestManager.getInstance().init("78", new WubaRNTestManager.IRNActivityStarter() {

            @Override
            public void start(Context context, String url) {

                RNDebugSwitcher.getInstance().turnOn();
                RNActivity.startRNActivity(context, url);
            }
        });
    }
}

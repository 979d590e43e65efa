/*
 * Static entry point of the SDK. create() runs a one-time init that keeps the application context,
 * applies the default report environment and attaches a lifecycle helper to the process lifecycle,
 * then returns a new client. The other methods pass settings or signals on to the server config,
 * upload scheduler, logger and device info. Other classes read the stored context through
 * getApplicationContext().
 */
package com.dortefen.wmda.analysis;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dortefen.wmda.analysis.api.IDataAnalysisClient;
import com.dortefen.wmda.analysis.core.AnalysisClient;
import com.dortefen.wmda.analysis.core.DataAnalysisLifeCycleHelper;
import com.dortefen.wmda.analysis.core.RegisterLifecycleTask;
import com.dortefen.wmda.analysis.core.ServerConfig;
import com.dortefen.wmda.analysis.core.UploadScheduler;
import com.dortefen.wmda.analysis.util.DeviceInfo;
import com.dortefen.wmda.analysis.util.Logger;

/**
 * 数据分析 API
 *
 */
@Keep
public class DataAnalysisApi {

    /**
     * Records that the caller chose an environment, so init does not replace that choice with the
     * release default.
     */
    private static boolean mIsEnvironmentSet = false;

    private static Context mApplicationContext;

    /**
     * Returns application context.
     *
     * @return application context
     */
    public static Context getApplicationContext() {
        // Null until init has run with a non-null context; the core tasks check for null and stop
        // early with an error log.
        return mApplicationContext;
    }

    /**
     * 创建 DataAnalysis Client
     */
    public static IDataAnalysisClient create(final Context context, String appId,
                                             String appKey) {
        init(context);
        // Each call builds a new client, but init only takes effect on the first call that passes
        // a non-null context.
        return new AnalysisClient(appId, appKey);
    }

    /**
     * 设置上报环境，未设置时 init 默认设置为 true。
     */
    public static synchronized void setReportEnv(boolean isRelease) {
        mIsEnvironmentSet = true;
        ServerConfig.setReportEnv(isRelease);
    }

    /**
     * 让 sdk 立即上传
     */
    public static void sendUploadSignal() {
        UploadScheduler.uploadNow();
    }
    
    /**
     * 是否打开控制台日志，默认是 false（关闭 console 日志）。
     */
    public static void setConsoleLogEnable(boolean enabled) {
        Logger.setEnabled(enabled);
    }

    /**
     * Once a context is stored, later calls return at once, so a different context passed to a
     * later create() is ignored; a null context leaves everything unset.
     */
    private static synchronized void init(Context context) {
        if(mApplicationContext != null){
            return;
        }
        if (context != null) {
            // Only the application context is kept, so an Activity passed in is not held.
            mApplicationContext = context.getApplicationContext();
            Logger.debug("init " + getDesc());
            if (!mIsEnvironmentSet) {
                // Calling the synchronized setReportEnv from here works because both methods lock
                // the same class and the lock is reentrant.
                setReportEnv(true);
            }
            DataAnalysisLifeCycleHelper lifeCycleHelper = DataAnalysisLifeCycleHelper.getInstance();
            // The started flag stops the helper from being registered twice.
            if (!lifeCycleHelper.started) {
                lifeCycleHelper.started = true;
                Looper looper = Looper.myLooper();
                boolean mainLooper = looper == Looper.getMainLooper();
                if (mainLooper) {
                    // Lifecycle observers are added on the main thread; from any other thread the
                    // registration is posted to the main looper, so it happens after init returns.
                    ProcessLifecycleOwner.get().getLifecycle().addObserver(lifeCycleHelper);
                } else { //非主线程时，切到主线程注册
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new RegisterLifecycleTask(lifeCycleHelper));
                }
            }
        }
    }

    /**
     * 获取当前 sdk version
     */
    public static String getVersion() {
        return "1.1.0.9";
    }

    /**
     * 获取当前 sdk description
     */
    public static String getDesc() {
        return "DataAnalysis version: 1.1.0.9 build:2021-11-18 12:21";
    }

    /**
     * 隐私选项通过和取消授权
     * @param granted 隐私选项是否通过
     */
    public static void setPrivacyGranted(boolean granted) {
        DeviceInfo.privacyGranted = granted;
    }
}

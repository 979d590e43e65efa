/*
 * Holds process-wide action-log configuration in static fields: report flags, a log size limit, a
 * product id, the application context, and pluggable header, network and shared-preference
 * providers. Setters store values directly with no synchronization or validation. The three
 * provider getters return a shared default instance whenever no provider has been set, so callers
 * never get null from them. The other getters return whatever was last set, or the field's initial
 * value.
 */
package com.dortefen.actionlog.utils;

import android.content.Context;

import com.dortefen.actionlog.IHeaderInfo;
import com.dortefen.actionlog.ISPSupportMultiProcess;
import com.dortefen.wubacomponentapi.net.INetWork;

/**
 * ActionLog相关配置操作
 * <p>
 * 1.若外部依赖工程未使用{@link INetWork}初始化设置
 * 其{@link INetWork}{@link IHeaderInfo}{@link ISPSupportMultiProcess}默认使用{@link DefaultNetWork}
 * {@link DefaultHeaderInfo}和{@link DefaultSharePreferences}
 */

public class ActionLogSetting {


    /*获取获取实时上报提交的服务地址*/
    public static final String HTTP_API_REALTIME_DOMAIN_DEBUG =
            "https://sandbox.example/api/log/api/log/realtimeaction";
    public static final String HTTP_API_REALTIME_DOMAIN_RELEASE =
            "https://api.example/api/log/api/log/realtimeaction";


    /*获取获取线上推送日志内容服务*/
    public static final String HTTP_API_DOMAIN = "https://api.example/api/log/";

    /*获取线上沙盒测试地址*/
    public static final String HTTP_SENDBOX_API_DOMAIN = "https://sandbox.example/api/log/";


    /**
     * Starts false; it changes only through setEnableImmediateReport.
     */
    private static boolean sEnableImmediateReport;
    private static boolean sDumpActionLog = false;
    /**
     * Starts at 0 until setLimitLogSize is called; this class gives the value no meaning of its
     * own.
     */
    private static long sLimitLogSize;
    private static Context sApplicationContext;
    private static String sProductID;
    private static IHeaderInfo sHeaderInfo;
    private static INetWork sNetWork;
    private static ISPSupportMultiProcess sSharePreferences;

    //定义一个是否开启实时上报，默认开启
    private static boolean sEnableRealTimeReport = true;

    /**
     * The defaults are created once when the class loads and are shared by every caller that has
     * not supplied its own provider.
     */
    private static INetWork defNetWork = new DefaultNetWork();
    private static IHeaderInfo defHeaderInfo = new DefaultHeaderInfo();
    private static ISPSupportMultiProcess defSharePreferences = new DefaultSharePreferences();


    public static Context getApplicationContext() {
        // Returns null until setApplicationContext has received a non-null context.
        return sApplicationContext;
    }

    public static boolean getDumpActionLog() {
        return sDumpActionLog;
    }

    public static boolean getEnableImmediateReport() {
        return sEnableImmediateReport;
    }

    public static boolean getEnableRealTimeReport() {
        return sEnableRealTimeReport;
    }

    public static IHeaderInfo getHeaderInfo() {
        // The null check runs on every call, so passing null to setIHeaderInfo restores the
        // default. getINetWork and getSharePreferences behave the same way.
        return sHeaderInfo == null ? defHeaderInfo : sHeaderInfo;
    }

    public static INetWork getINetWork() {
        return sNetWork == null ? defNetWork : sNetWork;
    }

    public static long getLimitLogSize() {
        return sLimitLogSize;
    }

    public static String getProductId() {
        // Returns null until setProductId is called.
        return sProductID;
    }

    public static ISPSupportMultiProcess getSharePreferences() {
        return sSharePreferences == null ? defSharePreferences : sSharePreferences;
    }


    public static void setApplicationContext(Context context) {
        if (context == null) {
            // A null argument is ignored and keeps any earlier context.
            return;
        }
        // Storing the application context, not the one passed in, keeps this static field from
        // holding a shorter-lived context such as an Activity.
        ActionLogSetting.sApplicationContext = context.getApplicationContext();
    }

    public static void setDumpActionLog(boolean isDump) {
        sDumpActionLog = isDump;
    }

    public static void setEnableImmediateReport(boolean enableImmediateReport) {
        sEnableImmediateReport = enableImmediateReport;
    }

    public static void setEnableRealTimeReport(boolean enableRealTimeReport) {
        sEnableRealTimeReport = enableRealTimeReport;
    }

    public static void setIHeaderInfo(IHeaderInfo headerInfo) {
        ActionLogSetting.sHeaderInfo = headerInfo;
    }

    public static void setINetWork(INetWork network) {
        ActionLogSetting.sNetWork = network;
    }

    /**
     * @param sharedPreferences 传当前业务的sharedPreferences
     */
    public static void setISharedPreferences(ISPSupportMultiProcess sharedPreferences) {
        ActionLogSetting.sSharePreferences = sharedPreferences;
    }

    public static void setLimitLogSize(long limitLogSize) {
        sLimitLogSize = limitLogSize;
    }

    public static void setProductId(String productId) {
        ActionLogSetting.sProductID = productId;
    }

}

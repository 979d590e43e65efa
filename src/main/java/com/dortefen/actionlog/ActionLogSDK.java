/*
 * Static entry point for action logging. The debug, dump and report switches write straight into
 * global settings. init copies the values of a Config, built with chained setters, into
 * ActionLogSetting and then initializes ActionLogBuilder. Only the first init call has any effect,
 * so the values in any later Config are never applied.
 */
package com.dortefen.actionlog;

import android.content.Context;

import com.dortefen.actionlog.builder.ActionLogBuilder;
import com.dortefen.actionlog.client.ActionLogConstant;
import com.dortefen.actionlog.utils.ActionLogSetting;
import com.dortefen.actionlog.utils.UuidHelper;
import com.dortefen.wubacomponentapi.net.INetWork;

public class ActionLogSDK {

    /**
     * Process-wide flag that lets init run its body at most once.
     */
    private static boolean hasInit = false;

    private ActionLogSDK() {

    }

    public static void debug(boolean enable) {
        // debug(true) clears the release flag, so strategies print their log lines and
        // DefaultStrategy also writes releaseOnly records.
        ActionLogConstant.IS_RELEASE_PACKGAGE = !enable;
    }

    public static void dumpActionLog(boolean enable) {
        ActionLogSetting.setDumpActionLog(enable);
    }

    public static void enableImmediateReport(boolean enable) {
        ActionLogSetting.setEnableImmediateReport(enable);
    }

    public static void enableRealTimeReport(boolean enable) {
        ActionLogSetting.setEnableRealTimeReport(enable);
    }

    public static void init(Context context, Config config) {
        if (hasInit) {
            return;
        }
        hasInit = true;
        // The application context is stored so the setting outlives any single Activity passed in.
        ActionLogSetting.setApplicationContext(context.getApplicationContext());
        ActionLogSetting.setProductId(config.mProductID);
        ActionLogSetting.setIHeaderInfo(config.mHeaderInfo);
        ActionLogSetting.setINetWork(config.mNetWork);
        ActionLogSetting.setISharedPreferences(config.mSharedPreferences);
        ActionLogSetting.setLimitLogSize(config.limitLogSize);
        ActionLogBuilder.init(context.getApplicationContext());
        // UuidHelper.uuid receives the app's data directory path, not a generated identifier.
        UuidHelper.uuid = context.getApplicationInfo().dataDir;
    }

    /**
     * Fields stay null unless a setter is called, and init passes them on unchecked.
     */
    public static class Config {
        /**
         * 1048576 = 1024 * 1024, the limit used when setLimitLogSize is never called.
         */
        private static long DEFAULT_LIMITLOG_SIZE = 1048576; // 默认的ActionLog的文件大小

        private String mProductID;
        private IHeaderInfo mHeaderInfo;
        private INetWork mNetWork;
        private ISPSupportMultiProcess mSharedPreferences;
        private long limitLogSize = DEFAULT_LIMITLOG_SIZE;

        public Config setIHeaderInfo(IHeaderInfo iHeaderInfo) {
            this.mHeaderInfo = iHeaderInfo;
            return this;
        }

        public Config setISharedPreferences(ISPSupportMultiProcess iSharedPreferences) {
            this.mSharedPreferences = iSharedPreferences;
            return this;
        }

        public Config setLimitLogSize(long size) {
            this.limitLogSize = size;
            return this;
        }

        public Config setNetWork(INetWork iNetWork) {
            this.mNetWork = iNetWork;
            return this;
        }

        public Config setProductID(String productId) {
            this.mProductID = productId;
            return this;
        }

    }


}

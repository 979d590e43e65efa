/*
 * Holds the shared constants of the action-log client: the service class name and state codes that
 * the utility classes put into their start-service intents, the trigger codes, and file paths
 * built under the UuidHelper.uuid prefix.
 */
package com.dortefen.actionlog.client;

import com.dortefen.actionlog.utils.UuidHelper;

import java.io.File;
import java.text.SimpleDateFormat;

public class ActionLogConstant {

    /* 日志观察服务 */
    public static final String ACTION_LOG_OBSERV_SERVICE_CLASS = "com.dortefen.actionlog.service.ActionLogObservService";
    /* 日志提交定时周期单位毫秒值 */
    public static final long LOG_ALARM_INTERVAL = 2 * 60 * 1000;
    /* service状态: 打开 */
    public static final int STATE_OPEN = 11;
    /* service状态: 取消 */
    public static final int STATE_CANCEL = 12;
    /* service状态: 单次提交 */
    public static final int STATE_SINGLE_SEND = 13;
    /* service状态: 周期提交 */
    public static final int STATE_ALARM_SEND = 14;
    /* service状态: 单次打开 */
    public static final int STATE_SINGLE_OPEN = 15;
    /* service状态: 强制发送 */
    public static final int STATE_FORCE_SEND = 16;
    /* 回到前台 */
    public static final int HOME_FRONT = 23;
    /* 网络恢复 */
    public static final int NETWORK_RECOVER = 24;
    /* 客户端启动 */
    public static final int LAUNCH_CLIENT = 25;
    /** 是否为发布版本 */
    public static boolean IS_RELEASE_PACKGAGE = true;

    public static final class LogFilePaths {
        public static final SimpleDateFormat timeFormat = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        /**
         * Each path is the uuid prefix plus a fixed suffix, computed once when this nested class
         * is first loaded.
         */
        public static final String traceDirPath = UuidHelper.uuid
                + File.separator + "traceDir";
        public final static String logFilePath = UuidHelper.uuid
                + "/Action_Log.txt";
        public static final String zipFilePath = UuidHelper.uuid
                + "/ActionLogfile.zip";
    }
}

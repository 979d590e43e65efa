/*
 * Holds one process-wide base message describing the device (OS type, brand and model, OS version
 * and a device id), plus a business name and an environment number. init must run before the
 * report managers call getBaseMsg, otherwise they stay uninitialised.
 */
package com.zenvelor.report;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.zenvelor.report.bean.BaseMsg;

/**
 * 上报数据缓存管理器
 */

public class ReportDataManager {
    private static ReportDataManager instance = null;
    private Context appContext = null;

    private BaseMsg baseMsg;

    private int environment = 1;

    private ReportDataManager() {

    }

    public static ReportDataManager getInstance() {

        if (instance == null) {
            // Lazily creates the single instance; the second null check inside the lock stops two
            // threads that both saw null from each creating one.
            synchronized (ReportDataManager.class) {
                if (instance == null) {
                    instance = new ReportDataManager();
                }
            }
        }

        return instance;
    }

    public boolean init(Context context, String biz) {
        // With a null context appContext stays null; resolveDeviceId then throws inside its try,
        // and the id falls back to the fixed error string.
        if (context != null) {
            this.appContext = context.getApplicationContext();
        }
        // Each init builds a new message, replacing any earlier one along with its biz.
        baseMsg = createBaseMsg();
        baseMsg.biz = biz;
        return true;
    }

    public BaseMsg getBaseMsg() {
        if (baseMsg == null) return null;
        return baseMsg;
    }

    public int getEnvironment() {
        return environment;
    }

    public void setEnvironmentInfo(int environment) {
        // Uses a fixed biz, overwriting the one passed to init.
        setEnvironmentInfo(environment, "videoapp_test");
    }

    public void setEnvironmentInfo(int environment, String biz) {
        this.environment = environment;
        if (baseMsg != null) {
            baseMsg.biz = biz;
        }
    }

    private BaseMsg createBaseMsg() {
        BaseMsg msg = new BaseMsg();
        msg.os_type = "0";
        msg.device_model = buildDeviceModel();
        msg.os_version = buildOsVersion();
        msg.device_id = resolveDeviceId();
        return msg;
    }

    private String buildDeviceModel() {
        return Build.BRAND + " " + Build.MODEL;
    }

    private String resolveDeviceId() {
        String uniqueID;
        try {
            uniqueID = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            // fall back to the serial number when the android id is missing or the known shared value
            if (uniqueID == null || "9774d56d682e549c".equals(uniqueID)) {
                // Build.SERIAL is read by reflection; any failure there lands in the catch below.
                uniqueID = Build.class.getField("SERIAL").get(null).toString();
            }

        } catch (Exception e) {
            uniqueID = "Cannot get unique device id";
        }

        return uniqueID;
    }

    private String buildOsVersion() {
        return "Android-" + Build.VERSION.RELEASE;
    }
}

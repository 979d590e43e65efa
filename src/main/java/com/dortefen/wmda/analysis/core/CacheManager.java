/*
 * Process-wide singleton that holds the device and visit header sent with each request, plus
 * per-app maps keyed by strings that the uploader and tasks share. The header is built lazily on
 * first use from Build fields and DeviceInfo. When DeviceInfo gives no device id, a random UUID is
 * created once and stored encrypted in a private preferences file, so later launches reuse it. The
 * upload watermarks and event sessions are package-visible maps that other core classes read and
 * write directly.
 */
package com.dortefen.wmda.analysis.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.dortefen.wmda.analysis.DataAnalysisApi;
import com.dortefen.wmda.analysis.pb.data.BaseProto;
import com.dortefen.wmda.analysis.util.CryptoUtils;
import com.dortefen.wmda.analysis.util.DeviceInfo;
import com.dortefen.wmda.analysis.util.Logger;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存缓存管理类
 * 包含 {@link BaseProto.Base BaseInfo}
 *
 */
public final class CacheManager {

    private BaseProto.Base   baseInfo;
    private ConcurrentHashMap<String, EventStorage.AppInfo> appInfos;

    /**
     * Id of the last event the server accepted, keyed by appId-appKey, as EventUploader builds
     * that key.
     */
    ConcurrentHashMap<String, Long> lastUploadIds;
    /**
     * One event session per appId-appKey; InsertEventTask creates an entry on first use.
     */
    ConcurrentHashMap<String, AnalysisClient.EventSession> sessions;

    private CacheManager() {
        appInfos = new ConcurrentHashMap<>();
        lastUploadIds = new ConcurrentHashMap<>();
        sessions = new ConcurrentHashMap<>();
    }

    /**
     * Holder idiom: the instance is created the first time Holder is touched, and class
     * initialisation ensures this happens only once.
     */
    static final class Holder {
        static final CacheManager INSTANCE = new CacheManager();
    }

    /**
     * Needs DataAnalysisApi to already hold a context, because the preferences lookup uses it; the
     * callers shown check this first. The same Base object is returned on every call, and callers
     * overwrite its apn and user fields in place.
     */
    public final BaseProto.Base getBaseInfo() {
        if (baseInfo == null) {
            baseInfo = new BaseProto.Base();
            Context applicationContext = DataAnalysisApi.getApplicationContext();

            com.dortefen.wmda.analysis.pb.data.BaseProto.Device device = new BaseProto.Device();
            device.mac = "";
            String brand = Build.BRAND;
            device.devBrand = brand == null ? "" : brand;
            String mode = Build.MODEL;
            device.devMobel = mode == null ? "" : mode;
            device.res = DeviceInfo.getResolution(applicationContext);
            device.os = "Android";
            String osv = Build.VERSION.RELEASE;
            device.osv = osv == null ? "" : osv;
            device.imei = "";

            String androidID = DeviceInfo.getDeviceId(applicationContext);
            // Fallback id path: read the stored id; if there is none, create and store a new one;
            // otherwise decrypt the stored value.
            if (TextUtils.isEmpty(androidID)) {
                String prefFile = "wmdalite" + applicationContext.getPackageName();
                SharedPreferences preferences = applicationContext
                    .getSharedPreferences(prefFile, Context.MODE_PRIVATE);
                androidID = preferences.getString("id", "");
                if (TextUtils.isEmpty(androidID)) {
                    androidID = UUID.randomUUID().toString();
                    SharedPreferences.Editor edit = preferences.edit();
                    try {
                        // If encryption throws, nothing is put but apply still runs, so the new
                        // UUID lasts only for this process.
                        edit.putString("id", CryptoUtils.encrypt("ID_KEY_PLACEHOLDER", androidID));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    edit.apply();
                } else {
                    try {
                        // If decryption throws, the stored encrypted text itself stays as the id.
                        androidID = CryptoUtils.decrypt("ID_KEY_PLACEHOLDER", androidID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            device.androidid = androidID;

            BaseProto.Visit v = new BaseProto.Visit();
            v.clientType = 1;
            v.clientVer = DeviceInfo.getAppVersion(applicationContext);
            v.apn = DeviceInfo.getApn(applicationContext);
            v.operator = DeviceInfo.getOperator();

            baseInfo.device = device;
            baseInfo.visit = v;

            Logger.debug("BaseInfo \n" + baseInfo.toString());
        }
        return baseInfo;
    }

    /**
     * Returns null for an unknown key; RegisterUuidTask adds entries after a successful
     * registration.
     */
    public final EventStorage.AppInfo getAppInfo(String key) {
        return appInfos.get(key);
    }

    public final void putAppInfo(String key, EventStorage.AppInfo info) {
        appInfos.put(key, info);
    }
}

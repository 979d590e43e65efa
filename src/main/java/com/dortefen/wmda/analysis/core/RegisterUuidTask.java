/*
 * Runnable that makes sure an app has a server-issued uuid before its events are uploaded. If
 * CacheManager already holds one for the key, it only asks UploadScheduler to upload. Otherwise it
 * POSTs a register request carrying the shared device header. On a good reply it stores the uuid
 * and flag in memory and through UploadScheduler, then starts an upload.
 */
package com.dortefen.wmda.analysis.core;

import android.text.TextUtils;

import com.dortefen.wmda.analysis.DataAnalysisApi;
import com.dortefen.wmda.analysis.pb.data.ApiProto;
import com.dortefen.wmda.analysis.pb.runtime.ProtoSerializer;
import com.dortefen.wmda.analysis.util.Logger;

final class RegisterUuidTask implements Runnable {

    final String key;
    final String appId;
    final String appKey;

    RegisterUuidTask(String key, String appId, String appKey) {
        this.key = key;
        this.appId = appId;
        this.appKey = appKey;
    }

    @Override
    public final void run() {
        if (DataAnalysisApi.getApplicationContext() == null) {
            Logger.error("registerUUID, please init first");
            return;
        }
        CacheManager manager = CacheManager.Holder.INSTANCE;
        EventStorage.AppInfo appInfo = manager.getAppInfo(key);
        // An existing uuid skips registration entirely.
        if (appInfo != null && !TextUtils.isEmpty(appInfo.uuid)) {
            Logger.debug("register UUID，but it is exist, do upload !!! " + key);
            UploadScheduler.uploadNow();
            return;
        }

        String networkType = EventUploader.getNetworkType();
        // No network, or no stored context, ends the attempt; nothing here schedules a retry.
        if ("none".equals(networkType)) {
            Logger.debug("current network is none");
            return;
        }

        ApiProto.Regist.Request registerReq = new ApiProto.Regist.Request();
        registerReq.v = 1;
        registerReq.base = CacheManager.Holder.INSTANCE.getBaseInfo();
        registerReq.base.visit.apn = networkType;
        String url = ServerConfig.registerUrl + "?api_v=1&sdk_v=1.1.0.9"
            + "&timestamp=" + System.currentTimeMillis() + "&appid=" + appId + "&p=2";
        Logger.debug("register uuid ，url: " + url);
        byte[] body = ProtoSerializer.toByteArray(registerReq);
        HttpClient.HttpResponse rsp = HttpClient.post(url, appKey, body, false);
        // A code of 1 or a null body counts as failure, as in EventUploader.
        if (rsp.code == 1 || rsp.body == null) {
            Logger.debug("[NetWork]注册设备UUID失败，结果为null");
            return;
        }
        // A fresh AppInfo is built, so the cached entry is replaced only when a uuid arrives.
        appInfo = new EventStorage.AppInfo();
        appInfo.appId = appId;
        appInfo.appKey = appKey;
        try {
            ApiProto.Regist.Response response = ApiProto.Regist.Response.parseFrom(rsp.body);
            // The only reply accepted is status 0 with a non-empty uuid.
            if (response.status != 0 || TextUtils
                .isEmpty(response.uuid)) {
                Logger.debug("[NetWork]注册UUID失败：" + response.desc);
                return;
            }
            Logger.debug("[NetWork]注册UUID成功：" + response.uuid);
            appInfo.uuid = response.uuid;
            // The server's flag is what EventUploader sends as first and clears after the first
            // accepted upload.
            appInfo.flag = response.flag;
        } catch (Exception e) {
            // A parse error leaves uuid empty, so the block below stores nothing.
            Logger.debug("[NetWork]注册UUID失败：" + e.getMessage());
        }

        if (!TextUtils.isEmpty(appInfo.uuid)) {
            CacheManager.Holder.INSTANCE.putAppInfo(key, appInfo);
            UploadScheduler.saveAppInfo(appInfo);
            // UUID 注册完成后，立即触发一次上传
            UploadScheduler.uploadNow();
        }
    }

}

/*
 * Sends a batch of stored events to the server on the shared executor and moves a per-app
 * watermark forward once the server accepts them. The worker checks the network, takes the last
 * record's id, compares it with the watermark in CacheManager, builds a protobuf request holding
 * only newer events, POSTs it and parses the reply. On success the watermark is updated in memory
 * and saved through UploadScheduler, and the first-upload flag on the app info is cleared. Any
 * failure logs and returns without changing state, so the same events go again on a later call.
 */
package com.dortefen.wmda.analysis.core;

import android.content.Context;

import com.dortefen.wmda.analysis.DataAnalysisApi;
import com.dortefen.wmda.analysis.pb.data.ApiProto;
import com.dortefen.wmda.analysis.pb.data.BaseProto;
import com.dortefen.wmda.analysis.pb.data.EventProto;
import com.dortefen.wmda.analysis.pb.runtime.ProtoSerializer;
import com.dortefen.wmda.analysis.util.DeviceInfo;
import com.dortefen.wmda.analysis.util.Logger;
import com.dortefen.wmda.analysis.util.TaskExecutor;

import java.util.ArrayList;

public final class EventUploader {

    public static void uploadEvents(
        final EventStorage.AppInfo appInfo, final ArrayList<EventStorage.EventRecord> events) {
        // Empty or missing input returns before anything is queued.
        if (appInfo == null || events == null || events.size() == 0) {
            return;
        }
        final String key = appInfo.appId + "-" + appInfo.appKey;
        Logger.debug("do uploadEvents!!! " + key + ", uuid:" + appInfo.uuid);
        TaskExecutor.getExecutor().execute(new Runnable() {
            @Override
            public final void run() {

                // getNetworkType also returns none when init has stored no context, so getBaseInfo
                // is never reached without one.
                String networkType = getNetworkType();
                if ("none".equals(networkType)) {
                    Logger.error("current net work type is none");
                    return;
                }

                long lastEventId;
                try {
                    // The last record's id is taken as the highest id in the batch, so the list is
                    // expected in ascending id order.
                    EventStorage.EventRecord lastRecord = events.get(events.size() - 1);
                    lastEventId = lastRecord.id;
                } catch (Exception e) {
                    Logger.error("upload error " + e.getMessage());
                    return;
                }

                CacheManager manager = CacheManager.Holder.INSTANCE;
                Long last = manager.lastUploadIds.get(appInfo.appId + "-" + appInfo.appKey);
                // A missing watermark counts as 0, so every event with a positive id is treated as
                // new.
                final long lastSuccessId = last != null ? last : 0;
                // Example: with watermark 10 and a last id of 10, the batch was already sent and
                // is dropped.
                if (lastEventId <= lastSuccessId) {
                    Logger.debug(
                        "event need upload lastId: " + lastEventId + " ,but last success is "
                            + lastSuccessId + ", ignore!");
                    return;
                }

                // Example: watermark 10 and records 8 to 15 give a request holding 11 to 15; on
                // success 15 becomes the watermark and the log shows range (10,15].
                ApiProto.Report.Request build = buildRequest(appInfo, lastSuccessId, events);
                if (build == null) {
                    Logger.error("current upload body is null");
                    return;
                }
                // Overwrites apn on the shared cached Base with the network type just read.
                build.base.visit.apn = networkType;
                String url = ServerConfig.uploadUrl + "?api_v=1&sdk_v=1.1.0.9&timestamp="
                    + System.currentTimeMillis() + "&appid="
                    + appInfo.appId + "&p=2&uuid=" + appInfo.uuid;
                Logger.debug("[NetWork] url:" + url + " event size:" + build.events.length);
                byte[] body = ProtoSerializer.toByteArray(build);

                HttpClient.HttpResponse rsp = HttpClient.post(url, appInfo.appKey, body, true);
                // A code of 1 or a null body is treated as a transport failure.
                if (rsp.code == 1 || rsp.body == null) {
                    Logger.debug("[NetWork] 上报事件失败");
                    return;
                }
                try {
                    ApiProto.Report.Response response = ApiProto.Report.Response.parseFrom(rsp.body);
                    if (response.status != 0) {
                        Logger.error("[NetWork]上报事件失败：" + response.desc);
                        return;
                    }
                    CacheManager.Holder.INSTANCE.lastUploadIds
                        .put(appInfo.appId + "-" + appInfo.appKey, lastEventId);
                    UploadScheduler.saveLastUploadId(appInfo.appId, appInfo.appKey, lastEventId);
                    Logger.debug("[NetWork]上报事件成功：" + key + "范围：(" + lastSuccessId + ","
                        + lastEventId + "]");
                    // Flag 1 marks this app's first upload. It is cleared and saved only after the
                    // server accepts a batch, so a failed first upload still sends first=true next
                    // time.
                    if (appInfo.flag == 1) {
                        appInfo.flag = 0;
                        UploadScheduler.saveAppInfo(appInfo);
                    }
                } catch (Exception e) {
                    Logger.error("[NetWork]" + e.toString());
                }
            }
        });
    }

    /**
     * Records that fail to parse are logged and skipped rather than ending the build. Returns null
     * when no record is newer than the watermark or when anything else throws.
     */
    static ApiProto.Report.Request buildRequest(EventStorage.AppInfo appInfo, long lastSuccessId,
        ArrayList<EventStorage.EventRecord> records) {
        ApiProto.Report.Request req;
        try {
            req = new ApiProto.Report.Request();
            ArrayList<EventProto.Event> events = new ArrayList<>();
            for (EventStorage.EventRecord er : records) {
                try {
                    if (er.id > lastSuccessId) {
                        EventProto.Event event = EventProto.Event.parseFrom(er.data);
                        events.add(event);
                    }
                } catch (Exception e) {
                    Logger.error("[NetWork]event 解析失败：" + e.toString());
                }
            }
            int size = events.size();
            if (size <= 0) {
                return null;
            }
            req.v = 1;
            req.events = events.toArray(new EventProto.Event[size]);

            req.base = CacheManager.Holder.INSTANCE.getBaseInfo();
            // Each build attaches a new User to the shared Base, carrying this app's uuid.
            req.base.user = new BaseProto.User();
            req.base.user.uuid = appInfo.uuid;
            req.first = appInfo.flag == 1;
            Logger.debug("[NetWork]是否是新设备：" + req.first);
        } catch (Exception e) {
            req = null;
            Logger.error("[NetWork]" + e.toString());
        }
        return req;
    }

    /**
     * Returns the literal none when no context is stored.
     */
    public static String getNetworkType() {
        Context context = DataAnalysisApi.getApplicationContext();
        if (context == null) {
            return "none";
        }
        return DeviceInfo.getApn(context);
    }

}

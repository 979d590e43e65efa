/*
 * Runnable that turns one tracked event into a protobuf record and stores it. It finds or creates
 * the session for appId-appKey in CacheManager and switches to a new session id every 500 events.
 * It fills the event with ids, time, page id and custom attributes, serializes it, inserts the
 * bytes through the owner's storage, then tells UploadScheduler a new event is waiting.
 */
package com.dortefen.wmda.analysis.core;

import android.text.TextUtils;

import com.dortefen.wmda.analysis.DataAnalysisApi;
import com.dortefen.wmda.analysis.pb.data.BaseProto;
import com.dortefen.wmda.analysis.pb.data.EventProto;
import com.dortefen.wmda.analysis.pb.runtime.ProtoSerializer;
import com.dortefen.wmda.analysis.util.DeviceInfo;
import com.dortefen.wmda.analysis.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class InsertEventTask implements Runnable {

    final EventStore owner;
    final String appId;
    final String appKey;
    final String eventId;
    final HashMap attributes;

    InsertEventTask(EventStore owner, String appId, String appKey, String eventId, HashMap attrs) {
        this.owner = owner;
        this.appId = appId;
        this.appKey = appKey;
        this.eventId = eventId;
        this.attributes = attrs;
    }

    @Override
    public final void run() {
        // With no stored context the event is dropped and an error is logged.
        if (DataAnalysisApi.getApplicationContext() == null) {
            Logger.error("insertEvent please init first");
            return;
        }
        CacheManager manager = CacheManager.Holder.INSTANCE;
        AnalysisClient.EventSession eventSession = manager.sessions.get(appId + "-" + appKey);
        if (eventSession == null) {
            eventSession = new AnalysisClient.EventSession(appId, appKey);
            // Stored under the same appId-appKey key used for the lookup, so later events find it.
            CacheManager.Holder.INSTANCE.sessions.put(eventSession.appId + "-" + eventSession.appKey, eventSession);
        }

        // 每 500 个事件换一个新会话
        int count = ++eventSession.eventCount;
        // Example: the first event finds no session id, so it gets a new id and count 1; events 2
        // to 500 keep that id; the next call raises count to 501, which resets it to 1 under a
        // fresh id.
        if (TextUtils.isEmpty(eventSession.sessionId) || count > 500) {
            eventSession.eventCount = 1;
            eventSession.sessionId = DeviceInfo.newSessionId();
        }
        String sessionId = eventSession.sessionId;
        long occurtime = System.currentTimeMillis();
        EventProto.Event event = new EventProto.Event();
        //行为 id
        event.actionID = DeviceInfo.newActionId();
        //会话 id
        event.session = sessionId;
        event.eventType = 2;
        //事件时间
        event.timestamp = occurtime;
        //事件 id
        event.id = eventId;
        //行为 id
        event.actionID = DeviceInfo.newActionId();
        EventProto.Custom custom = new EventProto.Custom();
        custom.pageId = DeviceInfo.getPageId();
        //parse attributes
        BaseProto.Attribute[] kv = null;
        // A null map leaves custom.kv null.
        if(attributes != null){
            // The array is sized to the whole map, but entries with an empty key are skipped
            // without moving index, so they leave null slots at the end; a null value leaves that
            // attribute's value unset.
            kv = new BaseProto.Attribute[attributes.size()];
            int index = 0;
            Iterator<Map.Entry<String, String>> itr = attributes.entrySet().iterator();
            while (itr.hasNext()){
                Map.Entry<String, String> entry = itr.next();
                if(!TextUtils.isEmpty(entry.getKey())){
                    kv[index] = new BaseProto.Attribute();
                    kv[index].key = entry.getKey();
                    if(entry.getValue() != null){
                        kv[index].value = entry.getValue();
                    }
                    index++;
                }
            }
        }
        custom.kv = kv;

        event.custom = custom;

        byte[] bytes = ProtoSerializer.toByteArray(event);
        // The returned row id is only logged.
        long id = owner.database.getStorage().insert(appId, appKey, bytes);
        Logger.debug("trackEvent int db rowId: " + id + ", \n" + event);

        // 通知 Scheduler 有新事件插入
        UploadScheduler.onEventInserted();
    }
}

/*
 * Decides when stored events leave the device and keeps upload state for each app. Each inserted
 * event raises a counter. Either one delayed task or an immediate post runs upload on a single
 * HandlerThread. For each registered app, upload either starts UUID registration or sends the next
 * batch after the last uploaded id. The UUID, flag and last id live in CacheManager and are
 * mirrored in SharedPreferences so they survive a restart. saveLastUploadId then deletes the sent
 * rows and queues another pass while rows remain.
 */
package com.dortefen.wmda.analysis.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.dortefen.wmda.analysis.DataAnalysisApi;
import com.dortefen.wmda.analysis.util.Logger;
import com.dortefen.wmda.analysis.util.TaskExecutor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 上传调度：新事件累计 UPLOAD_COUNT 条立即上传，否则在第一条新事件后 UPLOAD_INTERVAL 毫秒上传；
 * uploadNow（App 退到后台、UUID 注册完成、sendUploadSignal）立即上传。每次每个 app 上传最多
 * BATCH_SIZE 条，成功后删除已上传事件并继续上传剩余的；失败的事件留在库里，下次再传。
 */
public final class UploadScheduler {

    static final int UPLOAD_COUNT = 20;
    static final long UPLOAD_INTERVAL = 30 * 1000L;
    static final int BATCH_SIZE = 100;

    private static final String PREF_FILE = "wmda_analysis";

    /** appId-appKey -> {appId, appKey} */
    private static final Map<String, String[]> apps = new LinkedHashMap<String, String[]>();

    /**
     * Created on first use and never quit; all upload passes run one after another on its thread.
     */
    private static Handler handler;
    /**
     * Counts inserts since the last upload task started; it is read and written only under the
     * class lock.
     */
    private static int pending;
    /**
     * True while an upload task is queued, so inserts below the threshold don't post a second one.
     */
    private static boolean scheduled;

    private static final Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            synchronized (UploadScheduler.class) {
                // Reset before uploading, so events inserted during the pass start a new cycle
                // instead of being counted as sent.
                pending = 0;
                scheduled = false;
            }
            upload();
        }
    };

    private UploadScheduler() {
    }

    private static synchronized Handler handler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("DataAnalysis-scheduler");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    private static SharedPreferences prefs() {
        Context context = DataAnalysisApi.getApplicationContext();
        return context == null ? null : context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * 登记一个 app，并读出上次保存的 UUID 和已上传的事件 id
     */
    static void register(String appId, String appKey) {
        // The same composite key is used for the app map, the cache and prefs; for example appId
        // "a1" and appKey "k9" give "a1-k9", with prefs keys "a1-k9.uuid", "a1-k9.flag" and
        // "a1-k9.lastId".
        String key = appId + "-" + appKey;
        synchronized (UploadScheduler.class) {
            apps.put(key, new String[]{appId, appKey});
        }
        SharedPreferences sp = prefs();
        if (sp == null) {
            return;
        }
        String uuid = sp.getString(key + ".uuid", "");
        // Prefs only fill gaps; a value already in CacheManager wins.
        if (!TextUtils.isEmpty(uuid) && CacheManager.Holder.INSTANCE.getAppInfo(key) == null) {
            EventStorage.AppInfo info = new EventStorage.AppInfo();
            info.appId = appId;
            info.appKey = appKey;
            info.uuid = uuid;
            info.flag = sp.getInt(key + ".flag", 0);
            CacheManager.Holder.INSTANCE.putAppInfo(key, info);
        }
        long lastId = sp.getLong(key + ".lastId", 0L);
        // A stored id of 0 means nothing has been uploaded yet, so it is not cached.
        if (lastId > 0 && !CacheManager.Holder.INSTANCE.lastUploadIds.containsKey(key)) {
            CacheManager.Holder.INSTANCE.lastUploadIds.put(key, lastId);
        }
    }

    public static void uploadNow() {
        Handler h = handler();
        synchronized (UploadScheduler.class) {
            // Drops any delayed run first so the upload happens now and not a second time 30
            // seconds later.
            h.removeCallbacks(uploadTask);
            scheduled = true;
        }
        h.post(uploadTask);
    }

    public static void onEventInserted() {
        boolean now;
        synchronized (UploadScheduler.class) {
            pending++;
            // Example: the 20th insert since the last run sets now and uploads at once; the 1st
            // posts a 30-second delayed run and sets scheduled; inserts 2 to 19 return here
            // without posting.
            now = pending >= UPLOAD_COUNT;
            if (!now && scheduled) {
                return;
            }
            if (!now) {
                scheduled = true;
            }
        }
        if (now) {
            uploadNow();
        } else {
            handler().postDelayed(uploadTask, UPLOAD_INTERVAL);
        }
    }

    private static void upload() {
        // With no application context, neither prefs nor the database can be opened, so the pass
        // is skipped.
        if (DataAnalysisApi.getApplicationContext() == null) {
            return;
        }
        ArrayList<String[]> list;
        synchronized (UploadScheduler.class) {
            // Copied under the lock so registrations on other threads can't change the map during
            // the loop.
            list = new ArrayList<String[]>(apps.values());
        }
        EventStorage storage = EventStore.getInstance().database.getStorage();
        for (String[] app : list) {
            String key = app[0] + "-" + app[1];
            EventStorage.AppInfo appInfo = CacheManager.Holder.INSTANCE.getAppInfo(key);
            // An app with no UUID registers instead of uploading in this pass; its events stay in
            // storage for a later pass.
            if (appInfo == null || TextUtils.isEmpty(appInfo.uuid)) {
                Logger.debug("upload " + key + ": uuid not registered, register first");
                TaskExecutor.getExecutor().execute(new RegisterUuidTask(key, app[0], app[1]));
                continue;
            }
            Long last = CacheManager.Holder.INSTANCE.lastUploadIds.get(key);
            ArrayList<EventStorage.EventRecord> records =
                storage.query(app[0], app[1], last != null ? last : 0L, BATCH_SIZE);
            EventUploader.uploadEvents(appInfo, records);
        }
    }

    /**
     * 上传成功：记下最后一条的 id，删除已上传事件；还有剩余事件时继续上传下一批
     */
    static void saveLastUploadId(String appId, String appKey, long lastEventId) {
        String key = appId + "-" + appKey;
        SharedPreferences sp = prefs();
        if (sp != null) {
            // Saved before the delete so that, after a restart, register restores this id into the
            // cache.
            sp.edit().putLong(key + ".lastId", lastEventId).apply();
        }
        EventStorage storage = EventStore.getInstance().database.getStorage();
        storage.deleteUpTo(appId, appKey, lastEventId);
        // A one-row probe for rows past lastEventId decides whether to queue another pass over all
        // apps; this repeats batch by batch until the probe comes back empty.
        if (!storage.query(appId, appKey, lastEventId, 1).isEmpty()) {
            uploadNow();
        }
    }

    static void saveAppInfo(EventStorage.AppInfo appInfo) {
        SharedPreferences sp = prefs();
        // Skips quietly when there is no context or no info.
        if (sp == null || appInfo == null) {
            return;
        }
        String key = appInfo.appId + "-" + appInfo.appKey;
        // Written under the keys register reads, so the UUID and flag are restored into the cache
        // on the next start.
        sp.edit().putString(key + ".uuid", appInfo.uuid).putInt(key + ".flag", appInfo.flag).apply();
    }
}

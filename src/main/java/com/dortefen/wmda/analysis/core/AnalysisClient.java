/*
 * Each instance serves one appId/appKey pair. The constructor registers the pair with
 * UploadScheduler and queues a RegisterUuidTask under the key "appId-appKey". trackEvent checks
 * the id, copies the attributes and queues an InsertEventTask on the shared TaskExecutor instead
 * of writing inline. trackPageView stores the page in DeviceInfo and then logs a pageview event.
 */
package com.dortefen.wmda.analysis.core;

import android.text.TextUtils;

import com.dortefen.wmda.analysis.api.IDataAnalysisClient;
import com.dortefen.wmda.analysis.util.DeviceInfo;
import com.dortefen.wmda.analysis.util.Logger;
import com.dortefen.wmda.analysis.util.TaskExecutor;

import java.util.HashMap;

/**
 * IDataAnalysisClient 的实现：事件在工作线程入库（InsertEventTask），由 UploadScheduler 按条数、
 * 时间和前后台切换批量上传；创建时注册设备 UUID（RegisterUuidTask），已注册过则直接触发上传。
 */
public final class AnalysisClient implements IDataAnalysisClient {

    static final String PAGE_VIEW_EVENT = "pageview";

    private final String appId;
    private final String appKey;

    public AnalysisClient(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
        UploadScheduler.register(appId, appKey);
        // The key uses the same "appId-appKey" format as the app column in EventStorage.
        TaskExecutor.getExecutor().execute(new RegisterUuidTask(appId + "-" + appKey, appId, appKey));
    }

    @Override
    public void trackEvent(String eventId, HashMap<String, String> attributes) {
        if (TextUtils.isEmpty(eventId)) {
            Logger.error("trackEvent eventId is empty");
            return;
        }
        // The copy keeps changes the caller makes to the map after trackEvent returns out of the
        // queued event.
        HashMap<String, String> attrs = attributes == null ? null : new HashMap<String, String>(attributes);
        TaskExecutor.getExecutor().execute(
            new InsertEventTask(EventStore.getInstance(), appId, appKey, eventId, attrs));
    }

    @Override
    public void trackPageView(String pageId) {
        // The page is set before the event is queued, so the pageview event is recorded under the
        // new page.
        DeviceInfo.setPageId(pageId);
        trackEvent(PAGE_VIEW_EVENT, null);
    }

    /**
     * 一个 appId/appKey 的事件会话，InsertEventTask 每 500 个事件换一个新会话
     */
    static final class EventSession {
        final String appId;
        final String appKey;
        int eventCount;
        String sessionId;

        EventSession(String appId, String appKey) {
            this.appId = appId;
            this.appKey = appKey;
        }
    }
}

package com.dortefen.wrtc.metrics;

import android.content.Context;
import android.text.TextUtils;

import com.dortefen.wrtc.util.AsyncHttpURLConnection;
import com.dortefen.wrtc.util.Logger;
import com.dortefen.wrtc.util.WRTCConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Call tracking. Each event carries its kind ("0" call flow, "1" error), its code, the room and
 * the user info. Events are logged, kept for the current room and, when a report URL is set,
 * posted there.
 */
public class EventTracker {

    private static final String TAG = "EventTracker";
    private static final EventTracker INSTANCE = new EventTracker();

    private volatile String userInfo = "";
    private volatile String roomId = "";
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // nothing to prepare: events are posted as they come
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo == null ? "" : userInfo;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId == null ? "" : roomId;
    }

    /**
     * Forgets the previous room's events.
     */
    public void reset() {
        roomId = "";
        events.clear();
    }

    public void reportFirstFrameTime(long millis) {
        report("0", "4012", String.valueOf(millis));
    }

    public void reportEvent(String kind, String code) {
        report(kind, code, null);
    }

    /**
     * The codes reported for the current room, oldest first.
     */
    public List<String> getEventCodes() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private void report(String kind, String code, String value) {
        events.add(code);
        JSONObject json = new JSONObject();
        try {
            json.put("kind", kind);
            json.put("code", code);
            json.put("room_id", roomId);
            json.put("time", System.currentTimeMillis());
            if (value != null) {
                json.put("value", value);
            }
            if (!TextUtils.isEmpty(userInfo)) {
                json.put("user_info", userInfo);
            }
        } catch (JSONException e) {
            return;
        }
        Logger.debug(TAG, "report() , event = [" + json + "]");
        String url = WRTCConfig.getReportUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new AsyncHttpURLConnection("POST", url, json.toString(), new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override
            public void onHttpError(String errorMessage) {
                Logger.debug(TAG, "report() , error = [" + errorMessage + "]");
            }

            @Override
            public void onHttpComplete(String response) {
            }
        }).send();
    }
}

/*
 * Running-mode event: after the base event parse stores event_info as text, that text is decoded
 * as a nested JSON object into roomId, extend and runningMode. These are the same keys
 * buildEventInfo writes, so a built string parses back to the same three values.
 */
package com.dortefen.android.wrtckit.command;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WRTC 事件命令。
 */

public class WRTCRunningModeCommand extends WRTCEventCommand {

    public static final int RUNNING_MODE_FLAG = 1;

    public String roomId;
    public String extend;
    public int runningMode;

    /**
     * The event_info text that parseData reads back: room_id, extend and runningMode.
     */
    public String buildEventInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("room_id", roomId);
            info.put("extend", extend);
            info.put("runningMode", runningMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info.toString();
    }

    @Override
    public void parseData(JSONObject contentJson) {
        super.parseData(contentJson);
        // Empty or malformed event_info leaves all three fields at their defaults: null, null and
        // 0.
        if (!TextUtils.isEmpty(eventInfo)) {
            JSONObject extJson = null;
            try {
                extJson = new JSONObject(eventInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (extJson != null) {
                this.roomId = extJson.optString("room_id");
                this.extend = extJson.optString("extend");
                this.runningMode = extJson.optInt("runningMode");
            }
        }
    }

}

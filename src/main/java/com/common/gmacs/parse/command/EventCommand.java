/*
 * Carries an event between two users, with an event type, free-form info and an offline-push flag.
 * parse and toJson use the same keys, and toJson also writes cmd_type "event", so its output
 * passed back through Command.parseCommand gives an equivalent EventCommand.
 */
package com.common.gmacs.parse.command;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件命令（如“对方正在输入”）。发送时 userId/userSource 是接收方，收到时是发送方。
 */
public class EventCommand extends Command {

    public String userId = "";
    public int userSource;
    public String eventType = "";
    public String eventInfo = "";
    /**
     * A missing need_offline_push key reads as false.
     */
    public boolean needOfflinePush;

    @Override
    protected void parse(JSONObject json) {
        userId = json.optString("user_id");
        userSource = json.optInt("user_source");
        eventType = json.optString("event_type");
        eventInfo = json.optString("event_info");
        needOfflinePush = json.optBoolean("need_offline_push");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Writing cmd_type first lets Command.parseCommand pick this class when the JSON comes
            // back.
            json.put("cmd_type", TYPE_EVENT);
            json.put("user_id", userId);
            json.put("user_source", userSource);
            json.put("event_type", eventType);
            json.put("event_info", eventInfo);
            json.put("need_offline_push", needOfflinePush);
        } catch (JSONException ignored) {
        }
        return json;
    }
}

/*
 * Base for update-event commands, whose fields sit at the top level of the received JSON rather
 * than under "data". generateEventCommand reads "event_type" and, for "runningMode" only, builds a
 * WRTCRunningModeCommand. Its parseData first runs this class's parseData for the sender and the
 * raw event_info text, and then decodes that text.
 */
package com.dortefen.android.wrtckit.command;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * WRTC 事件命令
 */

public class WRTCEventCommand extends WRTCCommand {
    public String eventType;
    public String fromId;
    public int fromSource;
    public String eventInfo;
    public transient String cachedName;
    public transient int cachedSource;
    public transient boolean cachedFlag;

    /**
     * 根据事件类型生成不同的事件命令（外层）。
     *
     * @param contentJson 事件内容。
     * @return runningMode 事件。
     */
    public static WRTCRunningModeCommand generateEventCommand(JSONObject contentJson) {
        if (contentJson != null) {
            String eventType = contentJson.optString("event_type");
            if (!TextUtils.isEmpty(eventType)) {
                switch (eventType) {
                    case "runningMode":
                        WRTCRunningModeCommand runningModeCommand = new WRTCRunningModeCommand();
                        runningModeCommand.eventType = eventType;
                        // The whole content object is passed, not its "data" member, so from_id,
                        // from_source and event_info are read from the top level.
                        runningModeCommand.parseData(contentJson);
                        return runningModeCommand;
                }
            }
        }

        return null;
    }

    @Override
    public void parseData(JSONObject contentJson) {
        if (contentJson != null) {

            this.fromId = contentJson.optString("from_id");
            // from_source arrives as a string holding a decimal integer; a missing or non-numeric
            // value yields 0.
            this.fromSource = contentJson.optInt("from_source");
            this.eventInfo = contentJson.optString("event_info");

        }
    }

}

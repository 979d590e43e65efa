/*
 * Turns a received command string into a typed command: the top-level "name" picks the class, and
 * the nested "data" object supplies its fields through the subclass's parseData. Malformed JSON, a
 * missing or unknown name, or an unhandled event type all yield null, so callers must check the
 * result.
 */
package com.dortefen.android.wrtckit.command;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WRTC 命令解析
 */

public abstract class WRTCCommand {

    // WRTC 传输类型
    public static final String CMD_CALL = "CALL";
    public static final String CMD_FREECALL = "FREECALL";
    public static final String CMD_UPDATE_EVENT = "UPDATEEVENT";

    /**
     * 解析 WRTC 命令。
     *
     * @param command commandStr。
     * @return WRTCCommand。
     */
    public static WRTCCommand parseWRTCCommand(String command) {
        WRTCCommand wrtcCommand = null;
        JSONObject commandJson = null;

        try {
            commandJson = new JSONObject(command);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (commandJson != null) {
            // 公共属性。
            String cmdName = commandJson.optString("name");
            if (!TextUtils.isEmpty(cmdName)) {
                // 专有属性。
                switch (cmdName) {
                    case CMD_CALL:
                        wrtcCommand = new WRTCCallCommand();
                        break;
                    case CMD_FREECALL:
                        wrtcCommand = new WRTCIPCallCommand();
                        break;
                    // Event commands read their keys from the top level rather than from "data",
                    // so this case returns at once and skips the shared parse below.
                    case CMD_UPDATE_EVENT:
                        // 事件命令自行解析整个内容。
                        return WRTCEventCommand.generateEventCommand(commandJson);
                }
            }

            // 公共属性。
            if (wrtcCommand != null) {
                // optJSONObject gives null when "data" is absent or not an object;
                // WRTCCallCommand.parseData then leaves every field at its default.
                wrtcCommand.parseData(commandJson.optJSONObject("data"));
            }
        }

        return wrtcCommand;
    }

    /**
     * 解析个属性。
     *
     * @param dataJson "data"值。
     */
    public abstract void parseData(JSONObject dataJson);
}

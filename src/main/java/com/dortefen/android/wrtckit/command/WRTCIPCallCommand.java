/*
 * IP call command: a call command whose extend JSON also carries "duration" and "msg_status".
 * getExtends writes these two values into extend text, and parseData reads them back after the
 * normal call parse.
 */
package com.dortefen.android.wrtckit.command;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WRTC IP 呼相关协议封装
 */

public class WRTCIPCallCommand extends WRTCCallCommand {

    /**
     * @param duration 通话时长。
     * @param msgStatus 消息状态。
     * @param extend 扩展字段。
     * @return extendField。
     */
    public static String getExtends(int duration, int msgStatus, String extend) {
        JSONObject extJson = null;

        // Example: getExtends(65, 2, null) returns {"duration":65,"msg_status":2}; extend text
        // that is not a JSON object makes the method return an empty string.
        if (TextUtils.isEmpty(extend)) {
            extJson = new JSONObject();
        } else {
            try {
                extJson = new JSONObject(extend);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (extJson != null) {
            try {
                extJson.put("duration", duration);
                extJson.put("msg_status", msgStatus);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return extJson == null ? "" : extJson.toString();
    }

    public int duration;
    public int msgStatus;

    @Override
    public void parseData(JSONObject dataJson) {
        super.parseData(dataJson);
        // Missing keys give 0, and an extend that does not parse leaves both fields at 0.
        if (!TextUtils.isEmpty(extend)) {
            JSONObject extJson = null;
            try {
                extJson = new JSONObject(extend);
                duration = extJson.optInt("duration");
                msgStatus = extJson.optInt("msg_status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}

/*
 * Call record content that stores call type, final state and duration in seconds under matching
 * JSON keys.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音视频通话记录。callType：1 音频，2 视频，3 网络电话，4 混合；finalState 为通话结束状态码。
 */
public class IMCallMsg extends IMMessage {

    public int callType;
    public int finalState;
    public int durationInSeconds;

    public IMCallMsg() {
        super("call");
    }

    @Override
    public String getPlainText() {
        // Only callType 2 shows the video label; every other value, including the 0 that a missing
        // key gives, shows the voice label.
        return callType == 2 ? "[视频通话]" : "[语音通话]";
    }

    @Override
    public void encode(JSONObject json) {
        try {
            json.put("call_type", callType);
            json.put("final_state", finalState);
            json.put("duration", durationInSeconds);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        // Missing keys decode as 0.
        callType = json.optInt("call_type");
        finalState = json.optInt("final_state");
        durationInSeconds = json.optInt("duration");
    }
}

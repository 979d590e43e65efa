/*
 * Friend request that maps the requester's id, source, name, url and accept time to snake_case
 * JSON keys. Missing keys decode as "" or 0, so a missing accept_time reads as not yet accepted.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友请求。acceptTime 为 0 表示尚未接受。
 */
public class IMReqFriendMsg extends IMMessage {

    public String reqId = "";
    public int reqSource;
    public String reqName = "";
    public String reqUrl = "";
    public long acceptTime;

    public IMReqFriendMsg() {
        super("req_friend");
    }

    @Override
    public String getPlainText() {
        // An empty reqName leaves only the fixed suffix as the preview.
        return reqName + "请求加你为好友";
    }

    @Override
    public void encode(JSONObject json) {
        try {
            json.put("req_id", reqId);
            json.put("req_source", reqSource);
            json.put("req_name", reqName);
            json.put("req_url", reqUrl);
            json.put("accept_time", acceptTime);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        reqId = json.optString("req_id");
        reqSource = json.optInt("req_source");
        reqName = json.optString("req_name");
        reqUrl = json.optString("req_url");
        acceptTime = json.optLong("accept_time");
    }
}

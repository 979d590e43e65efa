/*
 * Recognises pass-through payloads: parse turns a JSON string into a tunnel name plus a raw data
 * string. It returns null for input that is empty, is not valid JSON or lacks a "tunnel" key.
 */
package com.common.gmacs.parse.tunnel;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 透传给业务的隧道数据：JSON 带 tunnel 字段（业务名）与 data。
 */
public class TunnelEntity {

    public String tunnel = "";
    public String data = "";

    /**
     * 不是隧道数据时返回 null。
     */
    public static TunnelEntity parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            // Only the presence of the key decides; a valid object without "tunnel" is treated as
            // ordinary content, not as an error.
            if (!object.has("tunnel")) {
                return null;
            }
            TunnelEntity entity = new TunnelEntity();
            entity.tunnel = object.optString("tunnel");
            // A missing "data" key yields "" rather than null.
            entity.data = object.optString("data");
            return entity;
        } catch (JSONException e) {
            return null;
        }
    }
}

/*
 * Voice content whose file starts as a local path and gets a network url after upload; the server
 * sees only url and duration, while local saves also keep the local path.
 */
package com.common.gmacs.msg.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音，时长单位为秒。
 */
public class IMAudioMsg extends AttachmentMsg {

    public String mLocalUrl = "";
    public String mUrl = "";
    public int mDuration;

    public IMAudioMsg() {
        super("audio");
    }

    public IMAudioMsg(String localUrl, int duration, String extra) {
        this();
        this.mLocalUrl = localUrl == null ? "" : localUrl;
        this.mDuration = duration;
        this.extra = extra == null ? "" : extra;
    }

    @Override
    public String getLocalPathToUpload() {
        // Offers the file only while there is no network url: mUrl "" and mLocalUrl "/a.amr" give
        // "/a.amr", but once onUploaded fills mUrl the result is null.
        return mUrl.isEmpty() && isLocalPath(mLocalUrl) ? mLocalUrl : null;
    }

    @Override
    public void onUploaded(String networkUrl) {
        mUrl = networkUrl;
    }

    @Override
    public String getPlainText() {
        return "[语音]";
    }

    @Override
    public void encode(JSONObject json) {
        // Building on the sending form keeps the two in step; only local_url is added.
        encodeForSending(json);
        try {
            json.put("local_url", mLocalUrl);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void encodeForSending(JSONObject json) {
        try {
            json.put("url", mUrl);
            json.put("duration", mDuration);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        mUrl = json.optString("url");
        mLocalUrl = json.optString("local_url");
        mDuration = json.optInt("duration");
    }
}

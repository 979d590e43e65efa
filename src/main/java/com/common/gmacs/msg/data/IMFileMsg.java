/*
 * File content: the sender uploads url while it is still a local path. After that, url holds the
 * network address and localUrl holds the old path, and local saves add local_url to what is sent.
 */
package com.common.gmacs.msg.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件。url 开始可以是本地路径，发送时上传并换成网络地址，本地路径留在 localUrl。
 */
public class IMFileMsg extends AttachmentMsg {

    public String url = "";
    public String localUrl = "";
    public String originalFileName = "";
    public String wosFileName = "";
    public String format = "";
    public long size;
    /**
     * Hides the inherited sendProgress; setSendProgress writes both, so getSendProgress and this
     * field agree.
     */
    public float sendProgress;

    public IMFileMsg() {
        super("file");
    }

    @Override
    public void setSendProgress(float progress) {
        super.setSendProgress(progress);
        sendProgress = progress;
    }

    @Override
    public String getLocalPathToUpload() {
        // Unlike audio, the test is on url itself, so once onUploaded replaces it this returns
        // null.
        return isLocalPath(url) ? url : null;
    }

    @Override
    public void onUploaded(String networkUrl) {
        // Must run before url is overwritten, or the local path is lost.
        localUrl = url;
        url = networkUrl;
        wosFileName = networkUrl.substring(networkUrl.lastIndexOf('/') + 1);
    }

    @Override
    public String getPlainText() {
        return "[文件]" + (originalFileName == null ? "" : originalFileName);
    }

    @Override
    public void encode(JSONObject json) {
        encodeForSending(json);
        try {
            json.put("local_url", localUrl);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void encodeForSending(JSONObject json) {
        try {
            json.put("url", url);
            json.put("file_name", originalFileName);
            json.put("wos_file_name", wosFileName);
            json.put("format", format);
            json.put("size", size);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        url = json.optString("url");
        localUrl = json.optString("local_url");
        originalFileName = json.optString("file_name");
        wosFileName = json.optString("wos_file_name");
        format = json.optString("format");
        size = json.optLong("size");
    }
}

package com.dortefen.loginsdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of an image upload to the file store: the stored file's url.
 */
public class WosBean extends BaseCommonBean {
    private String url;

    @Override
    public void decode(JSONObject json) {
        super.decode(json);
        JSONObject data = json == null ? null : json.optJSONObject("data");
        if (data != null) {
            url = data.optString("url", null);
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * The json handed back to the H5 page: code, msg and data.url.
     */
    public String callbackH5Data() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", msg);
            JSONObject data = new JSONObject();
            data.put("url", url);
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

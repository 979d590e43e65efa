package com.dortefen.actionlog.dump;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析日志的 trackurl（{"actiontype":..., "params":[...]}），供调试展示（dump）使用
 */
public class TrackUrlParser {

    /** actiontype，用于按 key 过滤 */
    public String key = "";
    private String params = "";

    public void parse(String trackurl) {
        key = "";
        params = "";
        if (trackurl == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(trackurl);
            key = json.optString("actiontype", "");
            JSONArray array = json.optJSONArray("params");
            if (array != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < array.length(); i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(array.optString(i));
                }
                params = sb.toString();
            }
        } catch (Exception e) {
            key = trackurl;
        }
    }

    public String toDumpString() {
        return "key:" + key + "\u0001params:" + params + "\u0001";
    }
}

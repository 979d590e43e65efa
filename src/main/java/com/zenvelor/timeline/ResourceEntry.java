/*
 * Holds one media resource's id and path together with its JSON. It is built either from
 * configuration JSON, which must carry a non-empty id, or from an id and a path, from which
 * matching JSON is built.
 */
package com.zenvelor.timeline;

import android.text.TextUtils;

import com.zenvelor.core.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置中resource下的一个媒体资源（视频、图片、音频、GIF）："id"与文件"path"。
 */
public class ResourceEntry {
    private JSONObject json;
    public String id;
    public String path;

    ResourceEntry(JSONObject resourceJson) throws Exception {
        json = resourceJson;
        id = JsonUtil.getParameterFromJson(resourceJson, "id", "");
        path = JsonUtil.getParameterFromJson(resourceJson, "path", "");
        if (TextUtils.isEmpty(id)) {
            throw new Exception("资源id不可为空");
        }
    }

    ResourceEntry(String id, String path) throws JSONException {
        this.id = id;
        this.path = path;
        json = new JSONObject();
        json.put("id", id);
        json.put("path", path);
    }

    /**
     * 返回配置的独立副本，解析失败时返回null。
     */
    public JSONObject getJsonClone() {
        try {
            // Round-tripping through a string gives a deep copy, so edits to the result never
            // reach the stored JSON.
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}

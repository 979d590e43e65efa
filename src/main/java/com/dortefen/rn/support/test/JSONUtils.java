package com.dortefen.rn.support.test;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSON helpers of the RN test screen.
 */
final class JSONUtils {
    private JSONUtils() {
    }

    /**
     * Copies every key of source into target and returns target; source wins, and objects found
     * in both are merged the same way.
     */
    static JSONObject merge(JSONObject source, JSONObject target) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.get(key);
            if (value instanceof JSONObject && target.optJSONObject(key) != null) {
                merge((JSONObject) value, target.getJSONObject(key));
            } else {
                target.put(key, value);
            }
        }
        return target;
    }
}

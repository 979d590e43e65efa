// Stand-in for the org.wrtc media engine (native WebRTC build, served by no registry):
// a stats report (id, type, name/value pairs), called members only.
package org.wrtc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a stats report and renders it as JSON; values become a name-to-value object where a
 * repeated name keeps the last.
 */
public class StatsReport {

    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final String id;
    public final String type;
    public final double timestamp;
    public final Value[] values;

    public StatsReport(String id, String type, double timestamp, Value[] values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("type", type);
            json.put("timestamp", timestamp);
            JSONObject v = new JSONObject();
            for (Value value : values) {
                v.put(value.name, value.value);
            }
            json.put("values", v);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return toJson();
    }
}

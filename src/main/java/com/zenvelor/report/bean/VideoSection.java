/*
 * Records one section's timing, speed, camera side, location and attached action strings, and
 * serializes them as a JSON object for CompositeReport's section list.
 */
package com.zenvelor.report.bean;

import com.zenvelor.report.ReportKeys;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoSection {
    public float duration;
    public long composite_start_time;
    public long composite_end_time;
    public float speed;
    public String url;
    public int camera_side;
    public List<String> actions;

    /**
     * The composite duration uses float division of the timestamp span: start 2000 and end 5500
     * give (5500 - 2000) / 1000.0f, written as "3.5".
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(ReportKeys.speedKey, String.valueOf(speed));
            json.put(ReportKeys.cameraSideKey, String.valueOf(camera_side));
            json.put(ReportKeys.urlKey, url);
            // composite span divided by 1000
            json.put(ReportKeys.compositeDurationKey, String.valueOf((composite_end_time - composite_start_time)/1000.0f));
            json.put(ReportKeys.durationKey, String.valueOf(duration));
            // Each action string is parsed as a JSON object. A malformed string throws, and the
            // section is then returned without the actions key but with the earlier keys set. A
            // null list leaves the key out, and an empty list sends an empty array.
            if (actions != null) {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < actions.size(); i++) {
                    JSONObject jsonObject = new JSONObject(actions.get(i));
                    jsonArray.put(jsonObject);
                }
                json.put(ReportKeys.actionsKey, jsonArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}

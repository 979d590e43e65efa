/*
 * Holds a name and an extension string and turns them into a one-level JSON object, where the
 * extension is stored as a plain string value and is not parsed.
 */
package com.zenvelor.report.bean;

import com.zenvelor.report.ReportKeys;

import org.json.JSONObject;

public class ActionBean {
    String name;
    String extendJson;
    public ActionBean(String name, String extendJson) {
        this.name = name;
        this.extendJson = extendJson;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(ReportKeys.nameKey, name);
            json.put(ReportKeys.extendJsonKey, extendJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}

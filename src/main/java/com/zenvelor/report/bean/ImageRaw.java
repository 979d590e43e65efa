/*
 * Describes one image by resolution, size and location, and renders it as a flat JSON object for
 * EditReport's image list.
 */
package com.zenvelor.report.bean;

import com.zenvelor.report.ReportKeys;

import org.json.JSONObject;

public class ImageRaw {
    public String resolution;
    public int size;
    public String url;

    public ImageRaw(String resolution, int size, String url) {
        this.resolution = resolution;
        this.size = size;
        this.url = url;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(ReportKeys.resolutionKey, resolution);
            // size is sent as its decimal string, so 2048 becomes "2048", like the other
            // string-valued numbers in these reports.
            json.put(ReportKeys.sizeKey, String.valueOf(size));
            json.put(ReportKeys.urlKey, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}

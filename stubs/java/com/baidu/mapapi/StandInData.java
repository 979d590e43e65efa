/*
 * Stand-in for the Baidu map and location SDKs (com.baidu.mapapi, com.baidu.location), which no
 * registry here serves: this reads the small JSON file that the run gives for the location
 * "device", POI search and geocoding. The system property jiuyetong.map.data names the file:
 *   {"location": {"latitude", "longitude", "radius", "direction", "locType", "province", "city",
 *                 "district", "street", "town"},
 *    "pois": [{"uid", "name", "address", "city", "district", "latitude", "longitude"}, ...]}
 * With no file (or no "location") the location stand-in answers as a device without a fix.
 */
package com.baidu.mapapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class StandInData {
    public static final String PROPERTY = "jiuyetong.map.data";

    private StandInData() {
    }

    /** The whole file, read on every call so that a run may change it; {} when there is none. */
    public static JSONObject load() {
        String path = System.getProperty(PROPERTY);
        if (path == null || path.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }

    public static JSONArray pois() {
        JSONArray pois = load().optJSONArray("pois");
        return pois == null ? new JSONArray() : pois;
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

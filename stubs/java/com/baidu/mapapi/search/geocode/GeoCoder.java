/*
 * Stand-in for the Baidu map SDK's GeoCoder (the SDK and its search service are not served here).
 * A reverse geocode is answered from the run's data file (StandInData): the POIs within the radius
 * of the point, nearest first; the address is the nearest one's, and with none in the radius the
 * result has no address (the SDK's "not found"). The answer comes on the main thread.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.StandInData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GeoCoder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (destroyed || option == null || option.location == null) {
            return false;
        }
        LatLng point = option.location;
        JSONArray pois = StandInData.pois();
        List<PoiInfo> found = new ArrayList<>();
        for (int i = 0; i < pois.length(); i++) {
            JSONObject poi = pois.optJSONObject(i);
            if (poi == null) {
                continue;
            }
            PoiInfo info = new PoiInfo();
            info.uid = poi.optString("uid", null);
            info.name = poi.optString("name", "");
            info.address = poi.optString("address", "");
            info.city = poi.optString("city", "");
            info.location = new LatLng(poi.optDouble("latitude"), poi.optDouble("longitude"));
            if (distance(point, info) <= option.radius) {
                found.add(info);
            }
        }
        found.sort(Comparator.comparingDouble(info -> distance(point, info)));
        String address = found.isEmpty() ? null : found.get(0).address;
        String description = found.isEmpty() ? null : found.get(0).name + "附近";
        ReverseGeoCodeResult result = new ReverseGeoCodeResult(address, description, point, found);
        handler.post(() -> {
            if (!destroyed && listener != null) {
                listener.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }

    private static double distance(LatLng point, PoiInfo info) {
        return StandInData.distance(point.latitude, point.longitude, info.location.latitude, info.location.longitude);
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}

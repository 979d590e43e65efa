/*
 * Stand-in for the Baidu map SDK's SuggestionSearch (the SDK and its search service are not served
 * here). Suggestions come from the run's data file (StandInData): the POIs whose name or address
 * holds the keyword, within the city when the search is limited to it. The answer comes on the main
 * thread.
 */
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.StandInData;
import com.baidu.mapapi.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SuggestionSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetSuggestionResultListener listener;
    private boolean destroyed;

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    /** false, and no answer, for a missing keyword, as the SDK does. */
    public boolean requestSuggestion(SuggestionSearchOption option) {
        if (destroyed || option == null || option.keyword == null || option.keyword.isEmpty()) {
            return false;
        }
        String keyword = option.keyword.toLowerCase(Locale.ROOT);
        JSONArray pois = StandInData.pois();
        List<SuggestionResult.SuggestionInfo> found = new ArrayList<>();
        for (int i = 0; i < pois.length(); i++) {
            JSONObject poi = pois.optJSONObject(i);
            if (poi == null) {
                continue;
            }
            String name = poi.optString("name", "");
            String address = poi.optString("address", "");
            String city = poi.optString("city", "");
            if (!name.toLowerCase(Locale.ROOT).contains(keyword) && !address.toLowerCase(Locale.ROOT).contains(keyword)) {
                continue;
            }
            if (option.cityLimit && option.city != null && !city.startsWith(option.city) && !option.city.startsWith(city)) {
                continue;
            }
            SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
            info.key = name;
            info.address = address;
            info.city = city;
            info.district = poi.optString("district", null);
            info.uid = poi.optString("uid", null);
            info.pt = new LatLng(poi.optDouble("latitude"), poi.optDouble("longitude"));
            found.add(info);
        }
        SuggestionResult result = new SuggestionResult(found);
        handler.post(() -> {
            if (!destroyed && listener != null) {
                listener.onGetSuggestionResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}

/*
 * Stand-in for the Baidu location SDK's LocationClient (the SDK and the device's positioning are not
 * to be had here). The "device" is the run's data file (StandInData): its "location" is the fix,
 * with "locType" 161 (network) unless it says otherwise; with no location the fix is the SDK's 62
 * (no basis for a fix). Fixes come on the main thread after start(), again every scanSpan
 * milliseconds when scanSpan is 1000 or more, and once more for each requestLocation().
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.StandInData;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            deliver();
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(scan);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(scan);
    }

    /** 0 when a fix is on its way, 1 when the client is not started. */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        handler.post(this::deliver);
        return 0;
    }

    private void deliver() {
        if (!started) {
            return;
        }
        BDLocation location = fix();
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }

    private BDLocation fix() {
        JSONObject data = StandInData.load().optJSONObject("location");
        Address none = new Address(null, null, null, null, null, null);
        if (data == null) {
            return new BDLocation(BDLocation.TypeCriteriaException, "无法获取有效定位依据", 4.9E-324, 4.9E-324, 0f, 0f, none);
        }
        int type = data.optInt("locType", BDLocation.TypeNetWorkLocation);
        if (type != BDLocation.TypeGpsLocation && type != BDLocation.TypeNetWorkLocation) {
            return new BDLocation(type, data.optString("locTypeDescription", "location failed"), 4.9E-324, 4.9E-324, 0f, 0f, none);
        }
        Address address = none;
        if (option.isNeedAddress) {
            String province = data.optString("province", null);
            String city = data.optString("city", null);
            String district = data.optString("district", null);
            String street = data.optString("street", null);
            String town = data.optString("town", null);
            StringBuilder full = new StringBuilder();
            for (String part : new String[]{province, city, district, street}) {
                if (part != null) {
                    full.append(part);
                }
            }
            address = new Address(full.toString(), province, city, district, street, town);
        }
        return new BDLocation(type, type == BDLocation.TypeGpsLocation ? "gps location successful" : "NetWork location successful",
                data.optDouble("latitude"), data.optDouble("longitude"), (float) data.optDouble("radius", 30.0),
                (float) data.optDouble("direction", 0.0), address);
    }
}

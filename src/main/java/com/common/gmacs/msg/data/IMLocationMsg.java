/*
 * Location message that writes and reads longitude, latitude and an address under JSON keys of the
 * same names.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class IMLocationMsg extends IMMessage {

    public double mLongitude;
    public double mLatitude;
    public String mAddress = "";

    public IMLocationMsg() {
        super("location");
    }

    public IMLocationMsg(double longitude, double latitude, String address, String extra) {
        this();
        this.mLongitude = longitude;
        this.mLatitude = latitude;
        this.mAddress = address == null ? "" : address;
        this.extra = extra == null ? "" : extra;
    }

    @Override
    public String getPlainText() {
        // With an empty address the preview is just the [位置] tag.
        return "[位置]" + mAddress;
    }

    @Override
    public void encode(JSONObject json) {
        // The catch ends encoding at the first put that throws, so keys after it are not written.
        try {
            json.put("longitude", mLongitude);
            json.put("latitude", mLatitude);
            json.put("address", mAddress);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        // A missing coordinate reads as NaN through optDouble, not 0.
        mLongitude = json.optDouble("longitude");
        mLatitude = json.optDouble("latitude");
        mAddress = json.optString("address");
    }
}

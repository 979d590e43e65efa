package com.dortefen.wmda.data;

/**
 * 经纬度（字符串形式），由 ILocationProvider 提供
 */
public class Location {

    private final String latitude;
    private final String longitude;

    public Location(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}

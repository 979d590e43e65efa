/* Stand-in for the Baidu location SDK's LocationClientOption (the SDK is not served by a registry here). */
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy,
        Battery_Saving,
        Device_Sensors
    }

    public String coorType = "gcj02";
    public String addrType = "noaddr";
    public boolean openGps;
    /** Milliseconds between fixes; under 1000 locates once. */
    public int scanSpan;
    public boolean isNeedNewVersionRgc;
    public boolean isIgnoreKillProcess = true;
    public LocationMode locationMode = LocationMode.Hight_Accuracy;
    boolean isNeedAddress;
    boolean isNeedAltitude;
    boolean isNeedLocationDescribe;
    boolean enableSimulateGps;

    public void setIsNeedAddress(boolean need) {
        isNeedAddress = need;
    }

    public void setIsNeedAltitude(boolean need) {
        isNeedAltitude = need;
    }

    public void setIsNeedLocationDescribe(boolean need) {
        isNeedLocationDescribe = need;
    }

    public void setEnableSimulateGps(boolean enable) {
        enableSimulateGps = enable;
    }
}

/*
 * Parcelable holder for an app's id and name.
 */
package com.valmevio.weblib.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInfoConfig implements Parcelable {
    public String appId;
    public String appName;

    /**
     * Leaves both fields null. writeString accepts null and readString returns it, so a round trip
     * keeps them null.
     */
    public AppInfoConfig() {
    }

    public AppInfoConfig(Parcel in) {
        // Reads appName before appId to match writeToParcel, which differs from the order the
        // fields are declared in. Swapping either side would exchange the two values.
        appName = in.readString();
        appId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appName);
        dest.writeString(appId);
    }

    public static final Creator<AppInfoConfig> CREATOR = new Creator<AppInfoConfig>() {
        @Override
        public AppInfoConfig createFromParcel(Parcel in) {
            return new AppInfoConfig(in);
        }

        @Override
        public AppInfoConfig[] newArray(int size) {
            return new AppInfoConfig[size];
        }
    };
}

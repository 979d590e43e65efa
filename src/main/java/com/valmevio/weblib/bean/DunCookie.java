/*
 * Parcelable bundle of four string values, ssocookie, duncookie, oaname and dunXxzlsid. It can be
 * built directly, filled field by field, or rebuilt from a Parcel.
 */
package com.valmevio.weblib.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DunCookie implements Parcelable {

    public String ssocookie;
    public String duncookie;
    public String oaname;
    public String dunXxzlsid;

    /**
     * Leaves all four fields null, which the Parcel round trip preserves.
     */
    public DunCookie() {
    }

    public DunCookie(String ssocookie, String duncookie, String oaname, String dunXxzlsid) {
        this.ssocookie = ssocookie;
        this.duncookie = duncookie;
        this.oaname = oaname;
        this.dunXxzlsid = dunXxzlsid;
    }

    public DunCookie(Parcel in) {
        // Reads in the exact order writeToParcel writes: ssocookie, duncookie, oaname, dunXxzlsid.
        // Adding a field means putting it at the same position on both sides.
        ssocookie = in.readString();
        duncookie = in.readString();
        oaname = in.readString();
        dunXxzlsid = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssocookie);
        dest.writeString(duncookie);
        dest.writeString(oaname);
        dest.writeString(dunXxzlsid);
    }

    public static final Creator<DunCookie> CREATOR = new Creator<DunCookie>() {
        @Override
        public DunCookie createFromParcel(Parcel in) {
            return new DunCookie(in);
        }

        @Override
        public DunCookie[] newArray(int size) {
            return new DunCookie[size];
        }
    };
}

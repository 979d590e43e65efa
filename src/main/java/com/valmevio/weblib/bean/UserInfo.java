/*
 * Carries four user strings across a Parcel. The Parcel constructor must read the fields in the
 * same order that writeToParcel writes them.
 */
package com.valmevio.weblib.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user a web page is opened for; DefaultConfig carries it in its parcel.
 */
public class UserInfo implements Parcelable {
    public String userName;
    public String token;
    public String msData;
    public String bspId;

    public UserInfo() {
    }

    /**
     * Reads in the exact order writeToParcel writes. A new field must go at the same place in
     * both, or every later value lands in the wrong field.
     */
    public UserInfo(Parcel in) {
        userName = in.readString();
        token = in.readString();
        msData = in.readString();
        bspId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userName);
        dest.writeString(token);
        dest.writeString(msData);
        dest.writeString(bspId);
    }

    /**
     * Parcelable looks up this public static field by name to rebuild UserInfo objects and arrays
     * of them.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}

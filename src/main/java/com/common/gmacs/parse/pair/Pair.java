/*
 * Identifies a user by id and source, with matching equals and hashCode so it can be used as a map
 * or set key. It can be written to JSON and passed through an Android Parcel. The Parcel
 * constructor and writeToParcel must keep the same field order, string then int.
 */
package com.common.gmacs.parse.pair;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户标识：id 加来源。相等按 id 与来源判断。
 */
public class Pair implements Parcelable {

    public String userId;
    public int userSource;

    public Pair(String userId, int userSource) {
        this.userId = userId;
        this.userSource = userSource;
    }

    /**
     * Reads in the exact order writeToParcel writes: the string, then the int.
     */
    protected Pair(Parcel in) {
        userId = in.readString();
        userSource = in.readInt();
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", userId);
            object.put("source", userSource);
        } catch (JSONException ignored) {
        }
        return object;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) o;
        // TextUtils.equals treats two null ids as equal, so pairs with a null id and the same
        // source compare equal.
        return userSource == pair.userSource && TextUtils.equals(userId, pair.userId);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal pairs hash alike. For example, ("a", 2)
        // hashes to 97 × 31 + 2 = 3009. A null id contributes 0.
        return (userId == null ? 0 : userId.hashCode()) * 31 + userSource;
    }

    @Override
    public String toString() {
        // Formats as id@source, for example "u1@2". A null id prints as "null@2".
        return userId + "@" + userSource;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeInt(userSource);
    }

    /**
     * Needed by the Android Parcelable contract so the system can rebuild Pair instances and
     * arrays from a Parcel.
     */
    public static final Creator<Pair> CREATOR = new Creator<Pair>() {
        @Override
        public Pair createFromParcel(Parcel in) {
            return new Pair(in);
        }

        @Override
        public Pair[] newArray(int size) {
            return new Pair[size];
        }
    };
}

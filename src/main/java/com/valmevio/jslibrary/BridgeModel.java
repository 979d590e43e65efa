/*
 * Carries one bridge message between components through a Parcel as four strings plus a JSON
 * payload. The constructor reads the fields in exactly the order writeToParcel writes them. The
 * payload crosses as JSON text and is parsed back into a JsonElement.
 */
package com.valmevio.jslibrary;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class BridgeModel implements Parcelable{

    public String target;
    public String action;
    public JsonElement data;
    public String identifier;
    public String path;

    public BridgeModel(Parcel in) {
        target = in.readString();
        action = in.readString();
        // Rebuilds the JsonElement from the text that writeToParcel produced with data.toString().
        data = new JsonParser().parse(in.readString());
        identifier = in.readString();
        path = in.readString();
    }

    public static final Creator<BridgeModel> CREATOR = new Creator<BridgeModel>() {
        @Override
        public BridgeModel createFromParcel(Parcel in) {
            return new BridgeModel(in);
        }

        @Override
        public BridgeModel[] newArray(int size) {
            return new BridgeModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(target);
        dest.writeString(action);
        // writeToParcel needs data to be non-null, because it calls toString on it.
        dest.writeString(data.toString());
        dest.writeString(identifier);
        dest.writeString(path);
    }
}

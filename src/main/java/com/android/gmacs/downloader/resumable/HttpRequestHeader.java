/*
 * Holds HTTP request headers as a key-to-value map built through Builder and passed across
 * processes as a Parcelable, written and read as a count followed by key/value string pairs.
 */
package com.android.gmacs.downloader.resumable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class HttpRequestHeader implements Parcelable {
    private Map<String, String> headers;

    /**
     * http request header
     */
    public static final class Builder {
        /**
         * Putting a key twice keeps the last value.
         */
        private Map<String, String> headers = new HashMap<String, String>();

        public Builder addHeader(String key, String value) {
            validateHeader(key, value);
            headers.put(key, value);
            return this;
        }

        public HttpRequestHeader build() {
            return new HttpRequestHeader(this);
        }

        /**
         * Null keys or values are rejected up front, so the parcel never carries null strings from
         * the builder.
         */
        private void validateHeader(String key, String value) {
            if (key == null) {
                throw new NullPointerException("name can not be null");
            }
            if (value == null) {
                throw new NullPointerException("value can not be null");
            }
        }
    }

    private HttpRequestHeader(Builder builder) {
        // The instance takes the builder's map itself, so headers added to the builder after build
        // also appear here.
        headers = builder.headers;
    }

    protected HttpRequestHeader(Parcel in) {
        // Reads in the order writeToParcel writes: count, then key before value for each entry.
        int size = in.readInt();
        headers = new HashMap<>(size);
        for(int i = 0; i< size; ++i) {
            headers.put(in.readString(), in.readString());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeInt(headers.size());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static final Creator<HttpRequestHeader> CREATOR = new Creator<HttpRequestHeader>() {
        @Override
        public HttpRequestHeader createFromParcel(Parcel source) {
            return new HttpRequestHeader(source);
        }

        @Override
        public HttpRequestHeader[] newArray(int size) {
            return new HttpRequestHeader[size];
        }
    };

    /**
     * Returns the live map; changes by the caller alter these headers.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }
}

package com.valmevio.weblib.webview.commonconfig;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Share data of a page; WebActivity shows the share button when a config carries one.
 */
public class ShareBean implements Parcelable {

    public ShareBean() {
    }

    public ShareBean(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<ShareBean> CREATOR = new Creator<ShareBean>() {
        @Override
        public ShareBean createFromParcel(Parcel in) {
            return new ShareBean(in);
        }

        @Override
        public ShareBean[] newArray(int size) {
            return new ShareBean[size];
        }
    };
}

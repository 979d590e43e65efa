/*
 * Makes a list of path strings Parcelable so it can travel in an Intent extra. writeToParcel
 * writes the list as a string list. The Parcel constructor, reached through CREATOR, reads it back
 * into a new ArrayList in the same order.
 */
package com.android.gmacs.photo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The picked media paths, passed between the album screens and the chat in an intent extra
 * ("selected_media_data").
 */
public class MediaUrlArrayListWrapper implements Parcelable {

    public ArrayList<String> mediaUrls;

    public MediaUrlArrayListWrapper(ArrayList<String> mediaUrls) {
        this.mediaUrls = mediaUrls;
    }

    protected MediaUrlArrayListWrapper(Parcel in) {
        // Must read exactly what writeToParcel wrote; the two methods have to change together.
        mediaUrls = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(mediaUrls);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this field by the name CREATOR when unparceling, so it has to stay public
     * and static.
     */
    public static final Creator<MediaUrlArrayListWrapper> CREATOR = new Creator<MediaUrlArrayListWrapper>() {
        @Override
        public MediaUrlArrayListWrapper createFromParcel(Parcel in) {
            return new MediaUrlArrayListWrapper(in);
        }

        @Override
        public MediaUrlArrayListWrapper[] newArray(int size) {
            return new MediaUrlArrayListWrapper[size];
        }
    };
}

package com.android.gmacs.record;

import java.io.Serializable;

/**
 * A recorded video handed back to the chat (extra "mediaObject"): its file, cover picture, size
 * and the rotation to show it with.
 */
public class VideoModel implements Serializable {

    public String path;
    public String cover;
    public int width;
    public int height;
    public int rotation;

    @Override
    public String toString() {
        return "VideoModel{path='" + path + "', cover='" + cover + "', width=" + width + ", height=" + height
                + ", rotation=" + rotation + "}";
    }
}

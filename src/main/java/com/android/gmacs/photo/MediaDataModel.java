package com.android.gmacs.photo;

/**
 * One picture or video of the phone's media. A video's path is its file path behind a "#".
 * Sorted newest first.
 */
public class MediaDataModel implements Comparable<MediaDataModel> {

    public String path;
    /**
     * Seconds, videos only.
     */
    public int vDuration;
    public long dateModified;

    public MediaDataModel(String path, int vDuration, long dateModified) {
        this.path = path;
        this.vDuration = vDuration;
        this.dateModified = dateModified;
    }

    public String getPath() {
        return path;
    }

    public boolean isVideo() {
        return path != null && path.startsWith("#");
    }

    public int getVDuration() {
        return vDuration;
    }

    @Override
    public int compareTo(MediaDataModel other) {
        return Long.compare(other.dateModified, dateModified);
    }
}

/*
 * Models a video message whose video file and thumbnail may start as local paths and be replaced
 * by network URLs as each upload finishes. An upload step calls getLocalPathToUpload and then
 * onUploaded with the resulting URL. The thumbnail goes first for as long as thumbnailUrl is still
 * local, then the video goes if it has no network path yet. encodeForSending writes only the
 * network-side fields. encode adds the local paths, and decode reads both sets.
 */
package com.common.gmacs.msg.data;

import android.media.MediaMetadataRetriever;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * 视频，时长单位为秒。视频与缩略图的本地文件都在发送时上传。
 */
public class IMVideoMsg extends AttachmentMsg {

    private String localPath = "";
    private String networkPath = "";
    private String wosFileName = "";
    private String thumbnailUrl = "";
    private String thumbnailLocalUrl = "";
    private int thumbnailWidth;
    private int thumbnailHeight;
    /**
     * Length in whole seconds; it stays 0 unless readDuration or setDuration sets it.
     */
    private int duration;

    public IMVideoMsg() {
        super("video");
    }

    public IMVideoMsg(String localPath, String extra) {
        this();
        this.localPath = localPath == null ? "" : localPath;
        this.extra = extra == null ? "" : extra;
        // The duration is read only here, when the message is built from a local file; later
        // setLocalPath calls do not re-read it.
        readDuration();
    }

    private void readDuration() {
        // A path that is not local, or a file that does not exist, leaves duration at 0 without
        // touching the retriever.
        if (!isLocalPath(localPath) || !new File(localPath).exists()) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(localPath);
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (millis != null) {
                // The metadata is in milliseconds and is rounded to the nearest second. For
                // example, "2500" gives 2.5f, which rounds to 3, and "1499" gives 1. A non-numeric
                // value throws NumberFormatException, which the RuntimeException catch below
                // absorbs.
                duration = Math.round(Long.parseLong(millis) / 1000f);
            }
        } catch (RuntimeException ignored) {
            // An unreadable file leaves the duration at 0.
        } finally {
            // The retriever is released even after a failed read, and a failure inside release is
            // also swallowed.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public String getLocalValidPath() {
        // Returns the path only while it is local and the file still exists, and returns an empty
        // string otherwise.
        return isLocalPath(localPath) && new File(localPath).exists() ? localPath : "";
    }

    /**
     * 换成压缩后的本地文件（发送前压缩用）。
     */
    public void setLocalPath(String localPath) {
        this.localPath = localPath == null ? "" : localPath;
    }

    public String getNetworkPath() {
        return networkPath;
    }

    public String getWosFileName() {
        return wosFileName;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl == null ? "" : thumbnailUrl;
        // A local thumbnail path is also kept in thumbnailLocalUrl, so it stays available after
        // onUploaded replaces thumbnailUrl with a network URL.
        if (isLocalPath(this.thumbnailUrl)) {
            thumbnailLocalUrl = this.thumbnailUrl;
        }
    }

    public String getThumbnailLocalUrl() {
        return thumbnailLocalUrl;
    }

    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    public void setThumbnailWidth(int thumbnailWidth) {
        this.thumbnailWidth = thumbnailWidth;
    }

    public int getThumbnailHeight() {
        return thumbnailHeight;
    }

    public void setThumbnailHeight(int thumbnailHeight) {
        this.thumbnailHeight = thumbnailHeight;
    }

    /**
     * 先上传缩略图，再上传视频。
     */
    @Override
    public String getLocalPathToUpload() {
        // As long as the thumbnail is still local it is always chosen first, so the video waits
        // until onUploaded has replaced it.
        if (isLocalPath(thumbnailUrl)) {
            return thumbnailUrl;
        }
        // Returns null when the video already has a network path or its path is not local, which
        // means nothing is left to upload.
        return networkPath.isEmpty() && isLocalPath(localPath) ? localPath : null;
    }

    @Override
    public void onUploaded(String networkUrl) {
        // The branch depends on the same test as getLocalPathToUpload, so each URL must be
        // reported in the order the paths were handed out, or the thumbnail and video URLs would
        // be swapped.
        if (isLocalPath(thumbnailUrl)) {
            thumbnailUrl = networkUrl;
        } else {
            networkPath = networkUrl;
            // Takes the text after the last slash, so "a/b/v.mp4" gives "v.mp4"; a URL with no
            // slash gives lastIndexOf -1 plus 1, which is 0, so the whole string is used.
            wosFileName = networkUrl.substring(networkUrl.lastIndexOf('/') + 1);
        }
    }

    @Override
    public String getPlainText() {
        return "[视频]";
    }

    @Override
    public void encode(JSONObject json) {
        // Writes the same fields that go over the wire, then adds the local paths for local
        // storage.
        encodeForSending(json);
        try {
            json.put("local_path", localPath);
            json.put("thumbnail_local_url", thumbnailLocalUrl);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void encodeForSending(JSONObject json) {
        try {
            json.put("url", networkPath);
            json.put("file_name", wosFileName);
            json.put("thumbnail_url", thumbnailUrl);
            json.put("thumbnail_width", thumbnailWidth);
            json.put("thumbnail_height", thumbnailHeight);
            json.put("duration", duration);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        networkPath = json.optString("url");
        wosFileName = json.optString("file_name");
        thumbnailUrl = json.optString("thumbnail_url");
        thumbnailWidth = json.optInt("thumbnail_width");
        thumbnailHeight = json.optInt("thumbnail_height");
        duration = json.optInt("duration");
        // A body that came from encodeForSending has no local keys, so both local fields become
        // empty strings.
        localPath = json.optString("local_path");
        thumbnailLocalUrl = json.optString("thumbnail_local_url");
    }
}

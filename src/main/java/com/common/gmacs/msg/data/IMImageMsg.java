/*
 * Image message whose local file is uploaded once and then referred to by its network address. The
 * path constructor turns a null path or extra into "" and reads the pixel size from the file.
 * getLocalPathToUpload offers the local path only until onUploaded stores a URL. encode is the
 * stored form: it adds local_path to what encodeForSending writes, so the copy sent out carries
 * only url, width, height and raw.
 */
package com.common.gmacs.msg.data;

import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片。本地路径在发送时上传，上传后得到网络地址；isRaw 表示发送原图。
 */
public class IMImageMsg extends AttachmentMsg {

    private String localPath = "";
    private String networkPath = "";
    private int width;
    private int height;
    private boolean raw;

    public IMImageMsg() {
        super("image");
    }

    public IMImageMsg(String localPath, String extra, boolean isRaw) {
        this();
        this.localPath = localPath == null ? "" : localPath;
        this.extra = extra == null ? "" : extra;
        this.raw = isRaw;
        readSize();
    }

    /**
     * Decodes only the image bounds, so no pixel memory is allocated; when the file can't be read,
     * the reported size fails the positive check and width and height stay 0.
     */
    private void readSize() {
        if (!isLocalPath(localPath)) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localPath, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            width = options.outWidth;
            height = options.outHeight;
        }
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getNetworkPath() {
        return networkPath;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isRaw() {
        return raw;
    }

    @Override
    public String getLocalPathToUpload() {
        // Returns null once networkPath is non-empty, so an image that is already uploaded is not
        // offered again.
        return networkPath.isEmpty() && isLocalPath(localPath) ? localPath : null;
    }

    @Override
    public void onUploaded(String networkUrl) {
        networkPath = networkUrl;
    }

    @Override
    public String getPlainText() {
        return "[图片]";
    }

    @Override
    public void encode(JSONObject json) {
        encodeForSending(json);
        try {
            json.put("local_path", localPath);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void encodeForSending(JSONObject json) {
        try {
            json.put("url", networkPath);
            json.put("width", width);
            json.put("height", height);
            json.put("raw", raw);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        networkPath = json.optString("url");
        localPath = json.optString("local_path");
        width = json.optInt("width");
        height = json.optInt("height");
        raw = json.optBoolean("raw");
    }
}

package com.dortefen.wos;

import android.text.TextUtils;

import java.io.File;

/**
 * Stand-in for the WOS upload SDK (com.dortefen.wos, not served by any registry): what one upload
 * task needs, the local file, the token, the file id (the name on the server) and where to put it
 * (app id, bucket, API host).
 */
public class WFilePathInfo {
    private final String filePath;
    private final String wosToken;
    private final String fileId;
    private final long wosFileExpire;

    public WFilePathInfo(String filePath, String wosToken, String fileId, long wosFileExpire) {
        this.filePath = filePath;
        this.wosToken = wosToken;
        this.fileId = fileId;
        this.wosFileExpire = wosFileExpire;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getWosToken() {
        return wosToken;
    }

    public String getFileId() {
        return fileId;
    }

    public String getAppId() {
        return null;
    }

    public String getBucket() {
        return null;
    }

    /**
     * The host set with WUploadManager.setGlobalApiHost, unless a subclass says otherwise.
     */
    public String getApiHost() {
        return WUploadManager.getGlobalApiHost();
    }

    /**
     * True when every part is there and the local file exists.
     */
    public boolean checkValid() {
        return !TextUtils.isEmpty(filePath) && new File(filePath).isFile()
                && !TextUtils.isEmpty(wosToken) && !TextUtils.isEmpty(fileId)
                && !TextUtils.isEmpty(getAppId()) && !TextUtils.isEmpty(getBucket())
                && !TextUtils.isEmpty(getApiHost());
    }
}

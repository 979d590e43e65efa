/*
 * A WFilePathInfo whose app id, bucket and API host come from WosUploadClient's static fields on
 * every call, not from the constructor arguments. Each getter logs the value at debug level before
 * returning it, and the constructor passes its four arguments straight to the parent.
 */
package com.dortefen.college.fileuploadimpl.lib.model;

import android.util.Log;

import com.dortefen.college.fileuploadimpl.lib.expose.WosUploadClient;
import com.dortefen.wos.WFilePathInfo;

public class WFilePathInfo1 extends WFilePathInfo {

    public WFilePathInfo1(String filePath, String wosToken, String fileId, long wosFileExpire) {
        super(filePath, wosToken, fileId, wosFileExpire);
    }

    @Override
    public String getAppId() {
        // The static field is read at each call, so a change to WosUploadClient.appId shows up in
        // later calls.
        Log.d(getClass().getSimpleName(), "appid:  " + WosUploadClient.appId);
        return WosUploadClient.appId;
    }

    @Override
    public String getBucket() {
        Log.d(getClass().getSimpleName(), "bucket:  " + WosUploadClient.bucketId);
        return WosUploadClient.bucketId;
    }

    @Override
    public String getApiHost() {
        Log.d(getClass().getSimpleName(), "hosturl:  " + WosUploadClient.testDomain);
        return WosUploadClient.testDomain;
    }
}

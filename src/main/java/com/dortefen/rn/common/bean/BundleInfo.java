/*
 * Mutable description of one bundle to load: its id, version, file path, component name and an
 * Android Bundle of initial parameters, all filled through setters. Two checks judge whether it is
 * usable: isEmpty needs both id and path, and isBundleFileExist also needs the file to be on disk.
 */
package com.dortefen.rn.common.bean;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

/**
 * 标识一个Bundle的信息
 */
public class BundleInfo {

    private String mBundleID;
    private Bundle mInitParams;
    private String mVersion;
    private String mBundlePath;
    private String mComponentName;
    private static final String DEFAULT_COMPONENT_NAME = "Wuba";

    public String getBundleID() {
        return mBundleID;
    }

    public void setBundleID(String bundleID) {
        this.mBundleID = bundleID;
    }

    public Bundle getInitParams() {
        return mInitParams;
    }

    public void setInitParams(Bundle initParams) {
        this.mInitParams = initParams;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    public String getBundlePath() {
        return mBundlePath;
    }

    public void setBundlePath(String bundlePath) {
        this.mBundlePath = bundlePath;
    }

    /**
     * Falls back to the bundle id when no component name, or an empty one, was set; for example,
     * id "home" with no name set yields "home".
     */
    public String getComponentName() {
        return TextUtils.isEmpty(mComponentName) ? mBundleID : mComponentName;
    }

    public void setComponentName(String moduleName) {
        this.mComponentName = moduleName;
    }

    /**
     * True when either the id or the path is null or empty; version and init params play no part.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(mBundleID) || TextUtils.isEmpty(mBundlePath);
    }

    /**
     * Checks the path text first, so a null path never reaches the File constructor, which would
     * throw.
     */
    public boolean isBundleFileExist() {
        return !TextUtils.isEmpty(mBundlePath) && new File(mBundlePath).exists();
    }

    @Override
    public String toString() {
        return "BundleInfo{" +
                "mBundleID='" + mBundleID + '\'' +
                ", mInitParams=" + mInitParams +
                ", mVersion='" + mVersion + '\'' +
                ", mBundlePath='" + mBundlePath + '\'' +
                ", mComponentName='" + mComponentName + '\'' +
                '}';
    }
}

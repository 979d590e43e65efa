/*
 * A package-private fallback header source in which almost every getter returns a constant: "" for
 * strings, 0 for the two expiries and null for getCommonHeader. getIMAnomyLoginFlag is the one
 * string constant that is not empty, returning "0". Only getVersionCodeStr reads from the system.
 */
package com.dortefen.actionlog.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.dortefen.actionlog.IHeaderInfo;

import java.util.HashMap;

/**
 * 未设置 IHeaderInfo 时的默认头信息：只有应用版本号可从系统取得，其余为空
 */
class DefaultHeaderInfo implements IHeaderInfo {

    @Override
    public String getImei(Context context) {
        return "";
    }

    @Override
    public String getUserid(Context context) {
        return "";
    }

    @Override
    public long getDspSpmExpire(Context context) {
        return 0;
    }

    @Override
    public long getDspUtmExpire(Context context) {
        return 0;
    }

    @Override
    public String getDspSpm(Context context) {
        return "";
    }

    @Override
    public String getDspUtm(Context context) {
        return "";
    }

    @Override
    public String getLat(Context context) {
        return "";
    }

    @Override
    public String getLon(Context context) {
        return "";
    }

    @Override
    public String getLocationType(Context context) {
        return "";
    }

    @Override
    public String getLocationText(Context context) {
        return "";
    }

    @Override
    public String getLocationCityId(Context context) {
        return "";
    }

    @Override
    public String getLocationRegionId(Context context) {
        return "";
    }

    @Override
    public String getLocationBusinessareaId(Context context) {
        return "";
    }

    @Override
    public String getAnonymousUid(Context context) {
        return "";
    }

    @Override
    public String getIMAnomyLoginFlag(Context context) {
        return "0";
    }

    @Override
    public String getChannelId(Context context) {
        return "";
    }

    @Override
    public String getCityId(Context context) {
        return "";
    }

    @Override
    public String getCityName(Context context) {
        return "";
    }

    @Override
    public String getVersionCodeStr(Context context) {
        // Despite the method name, this returns the app's versionName from PackageInfo, not the
        // numeric version code. A null context, a null name or a failed lookup gives "".
        if (context == null) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public HashMap<String, String> getCommonHeader(Context context, String url) {
        // Returns null rather than an empty map, so code that merges these headers must check for
        // null.
        return null;
    }
}

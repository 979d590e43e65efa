/*
 * Supplies the action-log library with header data for each record. Every getter returns a fixed
 * value whatever the Context is, except the version, which is read from the app with a
 * string-resource fallback. getCommonHeader logs the URL and then builds a new map of fixed
 * device, location, account and channel fields on each call, so a caller may change the returned
 * map without affecting later calls.
 */
package com.valmevio.collegernimpl.kit.config.actionlog;

import android.content.Context;
import android.util.Log;

import com.valmevio.collegernimpl.R;
import com.valmevio.utilimpl.lib.utils.AppUtil;
import com.dortefen.actionlog.IHeaderInfo;

import java.util.HashMap;

/**
 * actionlog的header，需要各业务线自己实现
 * */
public final class IHeaderInfoImpl implements IHeaderInfo {

    /**
     * The same value is sent as the imei, oldimei and rimei headers in getDefaultHeaders, so a
     * change here belongs there too.
     */
    @Override
    public String getImei(Context context) {
        return  "861608049357179";
    }

    /**
     * Matches the uid header and the UID field inside the PPU header.
     */
    @Override
    public String getUserid(Context context) {
        return "11140694885639";
    }

    /**
     * Both expiries are zero, and the matching spm and utm getters return empty strings.
     */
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

    /**
     * Coordinates are returned as decimal-degree strings, not numbers.
     */
    @Override
    public String getLat(Context context) {
        return "39.99344";
    }

    @Override
    public String getLon(Context context) {
        return "116.512289";
    }

    @Override
    public String getLocationType(Context context) {
        return "";
    }

    @Override
    public String getLocationText(Context context) {
        return "示例市示例区示例路";
    }

    /**
     * The city, region and business-area ids match the comma-joined location header in
     * getDefaultHeaders, which lists them in that order.
     */
    @Override
    public String getLocationCityId(Context context) {
        return "1";
    }

    @Override
    public String getLocationRegionId(Context context) {
        return "1142";
    }

    @Override
    public String getLocationBusinessareaId(Context context) {
        return "7551";
    }

    /**
     * Matches the bangbangid header value.
     */
    @Override
    public String getAnonymousUid(Context context) {
        return "1080866510630130953";
    }

    @Override
    public String getIMAnomyLoginFlag(Context context) {
        return "0";
    }

    /**
     * Also sent as both the channelid and marketchannelid headers.
     */
    @Override
    public String getChannelId(Context context) {
        return "58585858";
    }
    /**
     * Same as getLocationCityId and the cid and currentcid headers.
     */
    @Override
    public String getCityId(Context context) {
        return "1";
    }

    @Override
    public String getCityName(Context context) {
        return "北京";
    }

    /**
     * 获取app版本号
     */
    @Override
    public String getVersionCodeStr(Context context) {
        // Returns the app's version name; any exception from AppUtil, not only a failed lookup,
        // falls back to the default version string resource.
        String sVersionCodeStr;
        try {
            // 获取版本号
            sVersionCodeStr = AppUtil.getAppVersionName(context);
        } catch (Exception e) {
            sVersionCodeStr = context.getResources().getString(R.string.defalut_version_code);
        }
        return sVersionCodeStr;
    }

    @Override
    public HashMap<String, String> getCommonHeader(Context context, String url) {
        // The URL is only logged; the headers are the same for every URL.
        Log.i("ActionLogHeader", "url = " + url);
        return getDefaultHeaders();
    }

    private static HashMap<String, String> getDefaultHeaders(){
        // A new HashMap is built on each call, so the caller owns it and can add or remove
        // entries.
        HashMap<String, String> header = new HashMap<>();
        header.put("apkbus", "");
        header.put("official", "true");
        header.put("Accept-Encoding", "gzip,deflate");
        header.put("ua", "MI 8");
        header.put("uuid", "6e618901-7b31-4779-8f91-9268a34bd16f");
        header.put("dirname", "bj");
        header.put("jumpinfo","");
        header.put("productorid","1");
        // jumpextra holds a JSON object string with empty spm and utm_source fields, escaped for
        // Java.
        header.put("jumpextra","{\"spm\":\"\",\"utm_source\":\"\"}");
        header.put("marketchannelid","58585858");
        header.put("osv","9");
        header.put("brand","Xiaomi");
        header.put("apn","WIFI");
        header.put("lat","39.993466");
        header.put("lon","116.512307");
        header.put("rnsoerror","0");
        header.put("version","8.22.0");
        // ltext is percent-encoded UTF-8 rather than raw text.
        header.put("ltext","%E5%A4%A7%E5%B1%B1%E5%AD%90");
        header.put("currentcid","1");
        header.put("nettype","wifi");
        header.put("bangbangid","1080866510630130953");
        header.put("oldimei","861608049357179");
        header.put("androidid","37e5d885f963530c");
        header.put("cid","1");
        header.put("xxzlsid","6PM5w6-Ru0-M1X-RoC-1e4GcwuZ2");
        header.put("58mac","94:87:E0:0A:9A:45");
        header.put("rimei","861608049357179");
        header.put("platform","android");
        header.put("nop","");
        header.put("id58","99871540412350");
        header.put("uid","11140694885639");
        // PPU packs several fields into one ampersand-joined key=value string; its UID repeats the
        // uid header.
        header.put("PPU","UID=11140694885639&UN=demo_user&TT=<TT_PLACEHOLDER>&PBODY=<PBODY_PLACEHOLDER>&VER=1");
        header.put("osarch","arm64-v8a");
        header.put("bundle","com.dortefen");
        header.put("uniqueid","2821a8db2cdf128326d691d581ed93f0");
        header.put("owner","baidu");
        header.put("totalsize","52.6");
        header.put("product","58app");
        header.put("os","android");
        header.put("deviceid","37e5d885f963530c");
        header.put("m","94:87:E0:0A:9A:45");
        header.put("r","2029_1080");
        header.put("xxzl_deviceid","aZtMhXHMFGGDMgKdB3fSYZSTsh4GE0j6y22ILD41J6MmHAXKyfpblWsJxy8b5bdf");
        header.put("xxzl_smartid","cdd398df385feb1fb5078d906c2d171e");
        header.put("58ua","58app");
        header.put("xxzl_cid","939153ac0ec1406fb1d4062b731bc7f5");
        header.put("maptype","2");
        header.put("imei","861608049357179");
        header.put("location","1,1142,7551");
        header.put("channelid","58585858");
        header.put("locationstate","1");
        
        return  header;
    }
}

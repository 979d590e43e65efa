/*
 * Supplies the common header values of the action log: device and user ids, DSP spm and utm values
 * with their expiries, location, channel, city, version, and a per-URL header map. Each getter
 * takes a Context. ActionLogController.ActionLogData.prepare reads getCityId into
 * actionlog_address.
 */
package com.dortefen.actionlog;

import android.content.Context;

import java.util.HashMap;

/**
 * actionlog的公共头信息，由接入的业务线实现（未设置时使用 DefaultHeaderInfo）
 */
public interface IHeaderInfo {

    String getImei(Context context);

    String getUserid(Context context);

    long getDspSpmExpire(Context context);

    long getDspUtmExpire(Context context);

    String getDspSpm(Context context);

    String getDspUtm(Context context);

    String getLat(Context context);

    String getLon(Context context);

    String getLocationType(Context context);

    String getLocationText(Context context);

    String getLocationCityId(Context context);

    String getLocationRegionId(Context context);

    String getLocationBusinessareaId(Context context);

    String getAnonymousUid(Context context);

    String getIMAnomyLoginFlag(Context context);

    String getChannelId(Context context);

    String getCityId(Context context);

    String getCityName(Context context);

    String getVersionCodeStr(Context context);

    /**
     * DefaultHeaderInfo returns null here, so callers must handle a null map.
     */
    HashMap<String, String> getCommonHeader(Context context, String url);
}

/*
 * Holds the timestamps recorded along one page-load path and turns them into a JSON string or a
 * readable string. The fields are public and set from outside. toJson fills in missing points
 * before it writes them, and it changes the fields as it does so. A toString call made after
 * toJson therefore shows the filled-in values.
 */
package com.dortefen.rn.performance;

import com.dortefen.rn.common.log.WubaRNLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全链路性能监控
 */
public final class RNPerformanceBean {

    public String mode;//加载模式 sync- 同步 async- 异步 下同。
    public long inTime;//页面入口
    public long getResourceStart;//调用getResources开始点
    public long getResourceEnd;//getResources结束点
    public long bundleStart;//bundle加载开始点
    public long bundleEnd;//bundle加载结束点
    public long excuteFinish;//页面加载完成点


    /**
     * In "async" mode the four resource and bundle points are all overwritten with inTime. In any
     * other mode a zero bundleStart or bundleEnd falls back to getResourceEnd. For example, sync
     * mode with getResourceEnd=120 and bundleStart=0 writes bundle_start 120. mode must be
     * non-null, or the equals call throws a NullPointerException that the JSONException handler
     * does not catch.
     */
    public String toJson() {
        try {
            boolean isAsync = mode.equals("async");
            getResourceStart = isAsync ? inTime : getResourceStart;
            getResourceEnd = isAsync ? inTime : getResourceEnd;
            bundleStart = isAsync ? inTime : (bundleStart == 0 ? getResourceEnd : bundleStart);
            bundleEnd = isAsync ? inTime : (bundleEnd == 0 ? getResourceEnd : bundleEnd);
            return new JSONObject()
                    .put("mode", mode)
                    .put("in", inTime)
                    .put("getResource_start", getResourceStart)
                    .put("getResource_end", getResourceEnd)
                    .put("bundle_start", bundleStart)
                    .put("bundle_end", bundleEnd)
                    .put("excute_finish", excuteFinish).toString();
        } catch (JSONException e) {
            WubaRNLogger.e(e);
        }
        // Reached only when building the JSON threw, so callers get an empty string instead of
        // JSON.
        return "";
    }

    @Override
    public String toString() {
        return "RNPerformance{" +
                "mode='" + mode + '\'' +
                ", in=" + inTime +
                ", getResourceStart=" + getResourceStart +
                ", getResourceEnd=" + getResourceEnd +
                ", bundleStart=" + bundleStart +
                ", bundleEnd=" + bundleEnd +
                ", excuteFinish=" + excuteFinish +
                '}';
    }

}

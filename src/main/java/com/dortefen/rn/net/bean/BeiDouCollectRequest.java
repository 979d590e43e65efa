/*
 * Payload for the collect post, which WubaRNNetCenter serializes with Gson into the content field.
 * It pairs fixed platform, type and SDK fields with a numeric bundle id, the list of exceptions,
 * and a request block holding the protocol and an app and device header. Each exception gets its
 * own timestamp and random event id when it is created.
 */
package com.dortefen.rn.net.bean;

import android.os.Build;
import android.util.Log;

import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.common.bean.BeiDouBean;
import com.dortefen.rn.common.log.WubaRNLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 描述：北斗收集器的请求数据
 */
public class BeiDouCollectRequest {

    public final String platform = "RN";
    public final String type = "exception";
    public final BeiDouSDK sdk = new BeiDouSDK();
    public int bundleid;
    public final List<BeiDouException> exceptions = new ArrayList<>();
    public BeiDouRequest request;

    public BeiDouCollectRequest(BeiDouBean beiDouBean, BeiDouException... exceptionArr) {
        // A non-numeric bundleId such as "home" falls back to 1, and a null bundleId also throws
        // NumberFormatException and gives 1.
        try {
            bundleid = Integer.parseInt(beiDouBean.bundleId);
        } catch (NumberFormatException e) {
            bundleid = 1;
        }
        // A null exception array, or a failure while building the request block, is logged and
        // leaves request null, which the default Gson leaves out of the JSON.
        try {
            exceptions.addAll(Arrays.asList(exceptionArr).subList(0, exceptionArr.length));
            request = new BeiDouRequest(beiDouBean.protocol, beiDouBean.pid);
        } catch (Exception e) {
            WubaRNLogger.e(e);
        }
    }

    public static class BeiDouSDK {
        public final String name = "beidou.RN.native";
        public final String version = "0.0.1";
    }

    public static class BeiDouRequest {

        public BeiDouRequest(String protocol, String pid){
            this.url = protocol;
            this.headers = new BeiDouHeader(pid);
        }

        public String url;
        public BeiDouHeader headers;
    }

    public static class BeiDouHeader {

        /**
         * App name and version are read from WubaRNManager when the header is built, while OS
         * version and model come from android.os.Build during field initialization.
         */
        public BeiDouHeader(String pid){
            this.appName = WubaRNManager.getInstance().getAppshort();
            this.appVersion = WubaRNManager.getInstance().getAppVersionCodeStr();
            this.pid = pid;
        }

        public final String os = "android";
        public final String osv = Build.VERSION.RELEASE;
        public final String device = android.os.Build.MODEL;
        public String appName;
        public String appVersion;
        public String pid;
    }

    public static class BeiDouException {
        /**
         * Content is formatted as "RNCrash: node : message", so node "home" with message "timeout"
         * gives "RNCrash: home : timeout".
         */
        public BeiDouException(String node, String errorMsg, String stacktrace){
            this.content = "RNCrash: "+node+" : "+errorMsg;
            this.stacktrace = stacktrace;
        }

        /**
         * A null throwable message appears as the text "null", and the full stack trace is stored
         * as a string.
         */
        public BeiDouException(String category, Throwable throwable){
            this.content = "RNCrash: "+category+" : "+throwable.getMessage();
            this.stacktrace = Log.getStackTraceString(throwable);
        }

        /**
         * Epoch milliseconds as a string, fixed when this exception object is created.
         */
        public final String timestamp = "" + System.currentTimeMillis();
        public final String eventId = UUID.randomUUID().toString();
        public String content;
        public String stacktrace;
    }
}

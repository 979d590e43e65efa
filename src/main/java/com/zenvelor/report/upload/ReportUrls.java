/*
 * Builds each report endpoint URL by appending a fixed path to a host that is chosen again on
 * every call.
 */
package com.zenvelor.report.upload;

import com.zenvelor.report.ReportDataManager;

/**
 * 上报地址。环境 1（ReportDataManager 默认）为正式服务，其他为测试服务；系统属性 jiuyetong.report
 * 可改为其他服务地址（如本地的替身服务），不设置时使用下面的固定地址。
 */
public class ReportUrls {

    private static final String RELEASE_HOST = "https://videoreport.demo.example";
    private static final String TEST_HOST = "https://videoreporttest.demo.example";

    /**
     * A set system property wins over the environment. Otherwise environment 1 selects the release
     * host and any other value selects the test host, so in environment 1 getRecorderUrl yields
     * the release host followed by /report/recorder. Because the host is read per call, a later
     * environment change affects later URLs.
     */
    private static String host() {
        return System.getProperty("jiuyetong.report",
                ReportDataManager.getInstance().getEnvironment() == 1 ? RELEASE_HOST : TEST_HOST);
    }

    public static String getRecorderUrl() {
        return host() + "/report/recorder";
    }

    public static String getRecorderErrorUrl() {
        return host() + "/report/recorder/error";
    }

    public static String getEditorUrl() {
        return host() + "/report/editor";
    }

    public static String getEditorErrorUrl() {
        return host() + "/report/editor/error";
    }

    public static String getTranscodeUrl() {
        return host() + "/report/transcode";
    }

    public static String getTranscodeErrorUrl() {
        return host() + "/report/transcode/error";
    }
}

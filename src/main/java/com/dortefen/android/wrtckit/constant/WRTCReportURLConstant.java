/*
 * Report endpoint base addresses, one over HTTPS and one over plain HTTP.
 */
package com.dortefen.android.wrtckit.constant;

public class WRTCReportURLConstant {

    // 上报链接。
    public static final String REPORT_URL_HTTPS = "https://video-report.vendor.example";
    public static final String REPORT_URL_HTTP = "http://videoreport.vendor-test.example";

}

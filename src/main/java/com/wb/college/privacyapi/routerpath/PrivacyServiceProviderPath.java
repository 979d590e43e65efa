/*
 * Holds the route path that PrivacyProtocolAlterProvider's @Route annotation uses.
 */
package com.wb.college.privacyapi.routerpath;

public class PrivacyServiceProviderPath {
    /**
     * 检查协议版本信息
     */
    public static final String checkUpdatePath = "college://privacy/checkUpdate";
}

/*
 * Turns event codes from the SDK's web pages into local login-state changes and LoginReporter
 * results, converting the passport bean with LoginSDKBeanParser without a request.
 */
package com.dortefen.loginsdk.internal;

import com.dortefen.loginsdk.model.LoginSDKBeanParser;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.UserCenter;

/**
 * Events raised by the SDK's own web pages: -1 page closed, -12 page asked to clear the login data,
 * -16 auth finished.
 */
public class InternalDispatcher {
    public static final int CODE_PAGE_CLOSE = -1;
    public static final int CODE_CLEAR_DATA = -12;
    public static final int CODE_AUTH_FINISHED = -16;

    public static void dispatch(int code, boolean success, String msg, PassportCommonBean bean) {
        switch (code) {
            case CODE_PAGE_CLOSE:
                LoginReporter.report(LoginReporter.TYPE_WEB_CLOSE, success, msg, LoginSDKBeanParser.getLoginSDKBean(bean, null));
                break;
            case CODE_CLEAR_DATA:
                // Only clears local data; no callback hears about this code.
                UserCenter.getUserInstance().clearLocalData();
                break;
            case CODE_AUTH_FINISHED:
                // The login is stored only for a successful, non-null bean, but the auth report
                // below is sent either way.
                if (success && bean != null) {
                    UserCenter.getUserInstance().setJumpToOtherSuccess(bean);
                }
                LoginReporter.report(LoginReporter.TYPE_AUTH, success, msg, LoginSDKBeanParser.getLoginSDKBean(bean, null));
                break;
            // Other codes are ignored without a report.
            default:
                break;
        }
    }
}

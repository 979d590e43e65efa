package com.dortefen.loginsdk.model;

import com.dortefen.loginsdk.external.Request;

/**
 * Turns a passport answer and the request it answers into the bean callbacks receive. Either may
 * be null.
 */
public class LoginSDKBeanParser {

    public static LoginSDKBean getLoginSDKBean(PassportCommonBean bean, Request request) {
        LoginSDKBean sdkBean = new LoginSDKBean();
        if (request != null) {
            sdkBean.requestType = request.getOperate();
        }
        if (bean != null) {
            sdkBean.code = bean.getCode();
            sdkBean.msg = bean.getMsg();
            sdkBean.serverData = bean.getJsonResult();
            sdkBean.userId = bean.getUserId();
            sdkBean.ppu = bean.getPpu();
            if (bean.getTickets() != null) {
                sdkBean.tickets.addAll(bean.getTickets());
            }
            sdkBean.loginStatusExtra = bean.mLoginStatusExtra;
        }
        return sdkBean;
    }
}

/*
 * Serializable holder of the strings for a WeChat payment request: app and partner ids, prepay id,
 * nonce, timestamp, package, sign and pay id.
 */
package com.telnetor.sdk.pay.wechat;

import java.io.Serializable;

/**
 * 微信支付参数（PayReq），payid 为支付中心的支付单号
 */
public class WeChatSignModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String appid;
    public String partnerid;
    public String prepayid;
    public String noncestr;
    public String timestamp;
    public String signPackage;
    public String sign;
    public String payid;
}

/*
 * Serializable holder of signed Alipay order parameters as strings, one field each, with the sign
 * and its type, plus the pay center's pay id and an optional prebuilt order string.
 */
package com.telnetor.sdk.pay.ali;

import java.io.Serializable;

/**
 * 支付宝签名后的订单参数；rechargeInfo 不为空时为服务端拼好的完整订单串
 */
public class AlipaySignModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String _input_charset;
    public String body;
    public String it_b_pay;
    public String notify_url;
    public String out_trade_no;
    public String partner;
    public String payment_type;
    public String seller_id;
    public String service;
    public String subject;
    public String total_fee;
    public String sign;
    public String sign_type;

    public String rechargeInfo;
    public String payid;
}

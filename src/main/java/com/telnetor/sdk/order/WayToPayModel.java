package com.telnetor.sdk.order;

import java.io.Serializable;

/**
 * 支付方式：payId 为 "wechat"、"alipay" 或 "cash"，id 为其渠道id；平台回款的账户名在 name，
 * 可用金额在 tag
 */
public class WayToPayModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String payId;
    public String id;
    public String name;
    public String tag;
    public boolean enable = true;
}

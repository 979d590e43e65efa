/*
 * Serializable holder of the channel id of each way to pay: WeChat, Alipay and transfer.
 */
package com.telnetor.sdk.core.model;

import java.io.Serializable;

/**
 * 渠道信息：每种支付方式的渠道id，空表示不可用
 */
public class ChannelInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String wechat;
    public String alipay;
    public String transfer;
}

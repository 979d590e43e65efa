/*
 * Serializable holder of a promotion-coin gift: amount, contact name, mobile and a data text.
 */
package com.telnetor.sdk.core.model;

import java.io.Serializable;

/**
 * 赠送推广币信息
 */
public class GiftInfoModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String data;
    public String giftMoney;
    public String linkman;
    public String mobile;
}

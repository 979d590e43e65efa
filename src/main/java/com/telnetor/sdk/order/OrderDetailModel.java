/*
 * Serializable name-value row; the no-argument constructor leaves both fields null, and the other
 * constructor sets both.
 */
package com.telnetor.sdk.order;

import java.io.Serializable;

/**
 * 订单详情的一行（名称、值），由宿主应用放入 intent 的 "order_detail_info"
 */
public class OrderDetailModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mKey;
    public String mValue;

    public OrderDetailModel() {
    }

    public OrderDetailModel(String key, String value) {
        mKey = key;
        mValue = value;
    }
}

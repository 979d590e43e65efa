/*
 * Serializable holder of an order's pay id, status, amount and finish time, all as text.
 */
package com.telnetor.sdk.core.model;

import java.io.Serializable;

/**
 * 订单信息，status "success" 表示已支付；finishTime 为毫秒时间戳
 */
public class OrderModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String payId;
    public String status;
    public String orderMoney;
    public String finishTime;
}

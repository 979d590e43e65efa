/*
 * Serializable holder of a pay id with the server's result code and message.
 */
package com.telnetor.sdk.core.model;

import java.io.Serializable;

/**
 * 非第三方支付（余额、平台回款）的支付单，结果由服务端直接给出
 */
public class PayInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String payId;
    public int result;
    public String message;
}

package com.telnetor.sdk.common;

/**
 * 支付结果（旧版）
 * payType: 0 支付, 1 充值, 2/3/4 签约; result: 0 成功, -1 失败, -2 取消, 1 处理中,
 * 3 返回应用后处理中, 2 支付成功签约失败.
 */
public class PayResult {
    public int payType;
    public int result;
    public String message;
}

/*
 * Older result callback that receives the older PayResult type.
 */
package com.telnetor.sdk.api;

import com.telnetor.sdk.common.PayResult;

/**
 * 支付结果回调（旧版接口）
 */
public interface Pay58ResultCallback {
    void pay58ResultCallback(PayResult result);
}

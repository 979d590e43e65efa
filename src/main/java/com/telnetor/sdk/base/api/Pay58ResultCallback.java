/*
 * Result callback that ResultManager calls with the newer PayResult.
 */
package com.telnetor.sdk.base.api;

import com.telnetor.sdk.base.common.PayResult;

/**
 * 支付结果回调
 */
public interface Pay58ResultCallback {
    void pay58ResultCallback(PayResult result);
}

package com.telnetor.sdk.base.common;

import java.util.HashMap;

/**
 * 支付结果。Extends the older com.telnetor.sdk.common.PayResult, so a result reaches the older
 * listeners too.
 */
public class PayResult extends com.telnetor.sdk.common.PayResult {
    /**
     * Extra values of a result, e.g. the contractCode of a signed contract.
     */
    public HashMap<String, String> extraMap;
}

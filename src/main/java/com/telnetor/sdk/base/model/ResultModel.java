package com.telnetor.sdk.base.model;

import com.telnetor.sdk.base.common.PayResult;

/**
 * A payment app's answer (Alipay, WeChat) in the SDK's result codes, with the app's own code and
 * message kept beside them.
 */
public class ResultModel extends PayResult {
    public int originalCode;
    public String originalMsg;
}

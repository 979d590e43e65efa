/*
 * Sends a contract-order request and turns the JSON reply into a WeChatSignModel for the caller.
 * execute passes the request to BaseRequest.getStringResponse, and onResult handles the reply
 * string. Each branch of onResult ends in one call to reportSuccess or reportFail. A reply counts
 * as good only when both resultCode and returnCode equal "0". The signing fields then come from
 * the appInfo object, and the pay id comes from payInfo.
 */
package com.telnetor.sdk.core.request;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telnetor.sdk.net.ParamsArrayList;
import com.telnetor.sdk.net.callback.IRequestCallBack;
import com.telnetor.sdk.net.error.ErrorCode;
import com.telnetor.sdk.net.request.BaseRequest;
import com.telnetor.sdk.pay.wechat.WeChatSignModel;

import java.util.HashMap;

/**
 * 签约下单接口
 */

public class ContractOrder extends BaseRequest {
    public ContractOrder(IRequestCallBack requestCallBack) {
        super(requestCallBack);
        // Set after super() so this endpoint replaces any value the base constructor left in mUrl.
        mUrl = "https://paycenter.58.com/pappay/contractorder";
    }

    @Override
    public void execute(String requestID, Object tag, ParamsArrayList get, ParamsArrayList post) {
        getStringResponse(requestID, tag, get, post);
    }

    @Override
    public void onResult(String requestID, Object resultObj, HashMap extra) {
        // A null or non-String result is reported as EMPTY_RESULT, with its code and message
        // turned into strings by concatenating "".
        if (resultObj != null && (resultObj instanceof String)) {
            JSONObject jsonObject = JSON.parseObject((String) resultObj);
            String resCode = jsonObject.getString("resultCode");
            String retcode = jsonObject.getString("returnCode");
            // TextUtils.equals accepts null, so a missing code is simply not "0". For example,
            // resultCode "0" with returnCode "1" goes to reportFail with code "0".
            if (TextUtils.equals("0", resCode) && TextUtils.equals("0", retcode)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("resCode", resCode);
                // payInfo and appInfo are read back as strings and parsed again, which works
                // whether the server sends them as nested objects or as JSON text.
                JSONObject payjsonObj = JSON.parseObject(jsonObject.getString("payInfo"));
                JSONObject appInfoObj = JSON.parseObject(jsonObject.getString("appInfo"));
                WeChatSignModel sign = new WeChatSignModel();
                // The reply key "package" is stored in signPackage because package is a reserved
                // word in Java.
                sign.signPackage = appInfoObj.getString("package");
                sign.partnerid = appInfoObj.getString("partnerid");
                sign.timestamp = appInfoObj.getString("timestamp");
                sign.noncestr = appInfoObj.getString("noncestr");
                sign.prepayid = appInfoObj.getString("prepayid");
                sign.appid = appInfoObj.getString("appid");
                sign.sign = appInfoObj.getString("sign");
                sign.payid = payjsonObj.getString("payId");

                // The extra map handed on holds only resCode, which is always "0" here; the
                // caller's extra is not passed on.
                reportSuccess(requestID, sign, map);
            } else {
                String resMsg = jsonObject.getString("resMsg");
                // On failure the server's resultCode and resMsg are reported as they are, and the
                // caller's extra passes through unchanged.
                reportFail(requestID, resCode, resMsg, extra);
            }
        } else {
            reportFail(requestID, ErrorCode.EMPTY_RESULT.getValue() + "", ErrorCode.EMPTY_RESULT.getMessage() + "", extra);
        }
    }
}

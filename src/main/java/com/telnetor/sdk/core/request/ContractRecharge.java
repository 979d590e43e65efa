/*
 * Sends a contract-recharge request and builds a WeChatSignModel from the reply. It follows the
 * same steps as the contract-order request, except that the id comes from the rechargeInfo
 * object's rechargeId. The request goes through BaseRequest.getStringResponse, and onResult
 * reports exactly one outcome per reply. Success needs both resultCode and returnCode to be "0".
 * The signing fields are read from appInfo.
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
 * 签约充值接口
 */

public class ContractRecharge extends BaseRequest {
    public ContractRecharge(IRequestCallBack requestCallBack) {
        super(requestCallBack);
        // Assigned after super() so this endpoint overrides whatever the base constructor set in
        // mUrl.
        mUrl = "https://paycenter.58.com/pappay/contractrecharge";
    }

    @Override
    public void execute(String requestID, Object tag, ParamsArrayList get, ParamsArrayList post) {
        getStringResponse(requestID, tag, get, post);
    }

    @Override
    public void onResult(String requestID, Object resultObj, HashMap extra) {
        // Anything other than a non-null String reply is reported as EMPTY_RESULT.
        if (resultObj != null && (resultObj instanceof String)) {
            JSONObject jsonObject = JSON.parseObject((String) resultObj);
            String resCode = jsonObject.getString("resultCode");
            String retcode = jsonObject.getString("returnCode");
            // Both codes must be "0". TextUtils.equals treats a missing code as unequal, so a
            // reply without returnCode fails rather than throwing.
            if (TextUtils.equals("0", resCode) && TextUtils.equals("0", retcode)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("resCode", resCode);
                // rechargeInfo and appInfo are fetched as strings and reparsed, so either a nested
                // object or a JSON string body is accepted.
                JSONObject payjsonObj = JSON.parseObject(jsonObject.getString("rechargeInfo"));
                JSONObject appInfoObj = JSON.parseObject(jsonObject.getString("appInfo"));
                WeChatSignModel sign = new WeChatSignModel();
                sign.signPackage = appInfoObj.getString("package");
                sign.partnerid = appInfoObj.getString("partnerid");
                sign.timestamp = appInfoObj.getString("timestamp");
                sign.noncestr = appInfoObj.getString("noncestr");
                sign.prepayid = appInfoObj.getString("prepayid");
                sign.appid = appInfoObj.getString("appid");
                sign.sign = appInfoObj.getString("sign");
                // The recharge id is stored in the same payid field the order flow uses, so
                // callers read it from one place for both flows.
                sign.payid = payjsonObj.getString("rechargeId");

                // Success extra contains just resCode "0"; the incoming extra is dropped.
                reportSuccess(requestID, sign, map);
            } else {
                String resMsg = jsonObject.getString("resMsg");
                // The server's resultCode and resMsg go back with the caller's extra unchanged.
                reportFail(requestID, resCode, resMsg, extra);
            }
        } else {
            reportFail(requestID, ErrorCode.EMPTY_RESULT.getValue() + "", ErrorCode.EMPTY_RESULT.getMessage() + "", extra);
        }
    }
}

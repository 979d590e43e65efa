/*
 * Requests gift info and copies four top-level reply fields into a GiftInfoModel. resCode "0" is
 * the only success check. Fields missing from the reply are left as null in the model. Failures
 * report resCode and resMsg together with the caller's extra.
 */
package com.telnetor.sdk.core.request;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telnetor.sdk.core.model.GiftInfoModel;
import com.telnetor.sdk.net.ParamsArrayList;
import com.telnetor.sdk.net.callback.IRequestCallBack;
import com.telnetor.sdk.net.error.ErrorCode;
import com.telnetor.sdk.net.request.BaseRequest;

import java.util.HashMap;

/**
 * 申请红包
 */

public class GetGiftInfo extends BaseRequest {

    public GetGiftInfo(IRequestCallBack requestCallBack) {
        super(requestCallBack);
        // Set after super() so this endpoint overrides the base value of mUrl.
        mUrl = "https://paycenter.58.com/appservice/getgiftinfo";
    }

    @Override
    public void execute(String requestID, Object tag, ParamsArrayList get, ParamsArrayList post) {
        getStringResponse(requestID, tag, get, post);
    }

    @Override
    public void onResult(String requestID, Object resultObj, HashMap extra) {
        // Non-String or null replies are reported as EMPTY_RESULT.
        if (resultObj != null && (resultObj instanceof String)) {
            JSONObject jsonObject = JSON.parseObject((String) resultObj);
            String resCode = jsonObject.getString("resCode");
            if (TextUtils.equals("0", resCode)) {

                // All four values are copied as strings, whatever their JSON type. For example, a
                // numeric giftMoney of 5 becomes "5".
                GiftInfoModel model = new GiftInfoModel();
                model.data = jsonObject.getString("data");
                model.giftMoney = jsonObject.getString("giftMoney");
                model.linkman = jsonObject.getString("linkman");
                model.mobile = jsonObject.getString("mobile");

                // The caller's extra is passed through on success as well.
                reportSuccess(requestID, model, extra);
            } else {
                String resMsg = jsonObject.getString("resMsg");
                reportFail(requestID, resCode, resMsg, extra);
            }
        } else {
            reportFail(requestID, ErrorCode.EMPTY_RESULT.getValue() + "", ErrorCode.EMPTY_RESULT.getMessage() + "", extra);
        }
    }
}

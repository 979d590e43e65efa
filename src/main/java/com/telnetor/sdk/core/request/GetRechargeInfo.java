/*
 * Fetches recharge information, with account and channel details. Success reports a null result
 * object and places the parsed models in the extra map under "accountInfo" and "channelInfo". Each
 * key is added only when its field is non-empty, so callers must handle either key being absent.
 * Server failures report a null extra.
 */
package com.telnetor.sdk.core.request;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telnetor.sdk.core.model.AccountInfoModel;
import com.telnetor.sdk.core.model.ChannelInfo;
import com.telnetor.sdk.net.ParamsArrayList;
import com.telnetor.sdk.net.callback.IRequestCallBack;
import com.telnetor.sdk.net.error.ErrorCode;
import com.telnetor.sdk.net.request.BaseRequest;

import java.util.HashMap;

/**
 * 获取充值信息
 */
public class GetRechargeInfo extends BaseRequest {

    public GetRechargeInfo(IRequestCallBack requestCallBack) {
        super(requestCallBack);
        // Replaces any mUrl value left by the base constructor.
        mUrl = "https://paycenter.58.com/appservice/getrechargeinfo";
    }

    @Override
    public void execute(String requestID, Object tag, ParamsArrayList get, ParamsArrayList post) {
        getStringResponse(requestID, tag, get, post);
    }

    @Override
    public void onResult(String requestID, Object resultObj, HashMap extra) {
        if (resultObj != null && (resultObj instanceof String)) {
            JSONObject jsonObject = JSON.parseObject((String) resultObj);
            String resCode = jsonObject.getString("resCode");
            if (TextUtils.equals("0", resCode)) {
                // A raw HashMap holds the models of two different types under fixed string keys.
                HashMap map = new HashMap();
                String accountInfo = jsonObject.getString("accountInfo");
                String channelInfo = jsonObject.getString("channelInfo");
                // An empty or missing accountInfo adds no "accountInfo" key at all, rather than a
                // key mapped to null.
                if (!TextUtils.isEmpty(accountInfo)) {
                    AccountInfoModel accountInfoModel = JSONObject.parseObject(accountInfo, AccountInfoModel.class);
                    map.put("accountInfo", accountInfoModel);
                }
                // The same rule applies to channelInfo: the key appears only when the field has
                // content.
                if (!TextUtils.isEmpty(channelInfo)) {
                    ChannelInfo channelInfoModel = JSONObject.parseObject(channelInfo, ChannelInfo.class);
                    map.put("channelInfo", channelInfoModel);
                }
                // The result slot is null, and all returned data travels in the map. A reply with
                // neither field still succeeds, with an empty map.
                reportSuccess(requestID, null, map);
            } else {
                String resMsg = jsonObject.getString("resMsg");
                reportFail(requestID, resCode, resMsg, null);
            }
        } else {
            // Only this path keeps the caller's extra. The message is passed without the ""
            // concatenation that turns the code into a string.
            reportFail(requestID, ErrorCode.EMPTY_RESULT.getValue() + "", ErrorCode.EMPTY_RESULT.getMessage(), extra);
        }
    }
}

/*
 * Fetches transfer account info and binds transferInfo to a TransferInfoModel. resCode "0" counts
 * as success even when transferInfo is missing, in which case the result is null. Callers
 * therefore must read a null success result as "no transfer info", not as an error. Server
 * failures report a null extra; only the empty-result path keeps the caller's extra.
 */
package com.telnetor.sdk.core.request;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telnetor.sdk.core.model.TransferInfoModel;
import com.telnetor.sdk.net.ParamsArrayList;
import com.telnetor.sdk.net.callback.IRequestCallBack;
import com.telnetor.sdk.net.error.ErrorCode;
import com.telnetor.sdk.net.request.BaseRequest;

import java.util.HashMap;

/**
 * 获取企业打款信息
 */

public class GetTransferAccount extends BaseRequest {
    public GetTransferAccount(IRequestCallBack requestCallBack) {
        super(requestCallBack);
        // Set after super() so this endpoint replaces the base mUrl.
        mUrl = "https://paycenter.58.com/appservice/gettransferaccount";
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
                String transferInfo = jsonObject.getString("transferInfo");
                // transferInfo is a nested JSON string; empty or missing content takes the
                // null-result success branch below.
                if (!TextUtils.isEmpty(transferInfo)) {
                    TransferInfoModel infoModel = JSONObject.parseObject(transferInfo, TransferInfoModel.class);
                    reportSuccess(requestID, infoModel, null);
                } else {
                    // Success with a null result and a null extra: no transfer data, but no
                    // failure either.
                    reportSuccess(requestID, null, null);
                }
            } else {
                String resMsg = jsonObject.getString("resMsg");
                // The server's resCode and resMsg are reported with a null extra, not the
                // caller's.
                reportFail(requestID, resCode, resMsg, null);
            }
        } else {
            reportFail(requestID, ErrorCode.EMPTY_RESULT.getValue() + "", ErrorCode.EMPTY_RESULT.getMessage(), extra);
        }
    }
}

/*
 * Fetches info and binds the whole reply onto a GetInfoModel. It then parses merInfo as a
 * MerInfoModel and accountInfo as a list of AccountInfoModel. Success and server failures both
 * report a null extra. Only the EMPTY_RESULT path hands back the caller's extra.
 */
package com.telnetor.sdk.core.request;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telnetor.sdk.core.model.AccountInfoModel;
import com.telnetor.sdk.core.model.GetInfoModel;
import com.telnetor.sdk.core.model.MerInfoModel;
import com.telnetor.sdk.net.ParamsArrayList;
import com.telnetor.sdk.net.callback.IRequestCallBack;
import com.telnetor.sdk.net.error.ErrorCode;
import com.telnetor.sdk.net.request.BaseRequest;

import java.util.HashMap;

/**
 * 获取信息
 */
public class GetInfo extends BaseRequest {

    public GetInfo(IRequestCallBack requestCallBack) {
        super(requestCallBack);
        // Replaces the base class's mUrl with this endpoint.
        mUrl = "https://paycenter.58.com/appservice/getinfo";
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
                // The parsed reply is serialized again so fastjson can bind its top-level fields
                // onto GetInfoModel by name.
                GetInfoModel model = JSONObject.parseObject(jsonObject.toString(), GetInfoModel.class);
                // The nested fields are assigned explicitly after binding, overwriting whatever
                // the bean binding set for them.
                model.merInfo = JSONObject.parseObject(jsonObject.getString("merInfo"), MerInfoModel.class);
                // accountInfo is read as a JSON array, so the model holds a list here, unlike the
                // single AccountInfoModel used by the order and recharge replies.
                model.accountInfo = JSONArray.parseArray(jsonObject.getString("accountInfo"), AccountInfoModel.class);

                reportSuccess(requestID, model, null);
            } else {
                String resMsg = jsonObject.getString("resMsg");
                // The server's resCode and resMsg are reported with a null extra instead of the
                // caller's.
                reportFail(requestID, resCode, resMsg, null);
            }
        } else {
            reportFail(requestID, ErrorCode.EMPTY_RESULT.getValue() + "", ErrorCode.EMPTY_RESULT.getMessage(), extra);
        }
    }
}

/*
 * Queries the pay center for contract information and reports it through the callback. When
 * resCode is "0", the reply's contractInfo string becomes the result, and its planId, contractId,
 * contractCode and contractState are copied into a string map. Any other code reports resCode and
 * resMsg as a failure, and a null or non-string reply reports EMPTY_RESULT.
 */
package com.telnetor.sdk.core.request;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telnetor.sdk.net.ParamsArrayList;
import com.telnetor.sdk.net.callback.IRequestCallBack;
import com.telnetor.sdk.net.error.ErrorCode;
import com.telnetor.sdk.net.request.BaseRequest;

import java.util.HashMap;

public class QueryEntrust extends BaseRequest {

    public QueryEntrust(IRequestCallBack callBack) {
        super(callBack);
        mUrl = "https://paycenter.example/queryentrust";
    }

    @Override
    public void execute(String actionTag, Object params, ParamsArrayList paramsArrayList, ParamsArrayList bodyParams) {
        getStringResponse(actionTag, params, paramsArrayList, bodyParams);
    }

    @Override
    public void onResult(String actionTag, Object params, HashMap attach) {

        if (params != null && params instanceof String) {
            JSONObject mJSONObject = JSON.parseObject((String) params);
            String resCode = mJSONObject.getString("resCode");

            if (TextUtils.equals("0", resCode)) {
                // reportSuccess receives the unparsed contractInfo string; the parsed copy only
                // fills the map, and a missing field puts null into it.
                String param = mJSONObject.getString("contractInfo");
                JSONObject object = JSON.parseObject(param);

                HashMap<String, String> mHashMap = new HashMap<>();
                mHashMap.put("planId", object.getString("planId"));
                mHashMap.put("contractId", object.getString("contractId"));
                mHashMap.put("contractCode", object.getString("contractCode"));
                mHashMap.put("contractState", object.getString("contractState"));
                reportSuccess(actionTag, param, mHashMap);

            } else {
                String resMsg = mJSONObject.getString("resMsg");
                reportFail(actionTag, resCode, resMsg, attach);
            }
        } else {
            reportFail(actionTag, ErrorCode.EMPTY_RESULT.getValue() + "", ErrorCode.EMPTY_RESULT.getMessage() + "", attach);
        }
    }
}

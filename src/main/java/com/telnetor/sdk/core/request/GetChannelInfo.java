/*
 * Fetches channel info and reports only its entrustWechart value as the success result. The reply
 * must have resCode "0" and a non-empty channelInfo to succeed; otherwise resCode and resMsg go to
 * reportFail. The caller's extra is passed through unchanged on every path.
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

public class GetChannelInfo extends BaseRequest {
    public GetChannelInfo(IRequestCallBack requestCallBack) {
        super(requestCallBack);
        // Replaces any mUrl value set by the base constructor.
        mUrl = "https://paycenter.58.com/appservice/getchannelinfo";
    }
    @Override
    public void execute(String requestID, Object tag, ParamsArrayList get, ParamsArrayList post) {
        getStringResponse(requestID,tag,get,post);
    }

    @Override
    public void onResult(String requestID, Object resultObj, HashMap extra) {
        // A null or non-String reply becomes an EMPTY_RESULT failure.
        if(resultObj!=null&&(resultObj instanceof String)){
            JSONObject jsonObject = JSON.parseObject((String)resultObj);
            String resCode = jsonObject.getString("resCode");
            if(TextUtils.equals("0",resCode)){
                String channelInfo = jsonObject.getString("channelInfo");
                // A reply with resCode "0" but an empty or missing channelInfo is still a failure,
                // reported with code "0" and the server's resMsg.
                if(!TextUtils.isEmpty(channelInfo)){
                    // channelInfo is parsed as a nested JSON string. The reported value is null
                    // when it has no entrustWechart key.
                    String entrustWechart = JSON.parseObject(channelInfo).getString("entrustWechart");
                    reportSuccess(requestID,entrustWechart, extra);
                }else{
                    String resMsg = jsonObject.getString("resMsg");
                    reportFail(requestID,resCode,resMsg,extra);
                }
            }else{
                String resMsg = jsonObject.getString("resMsg");
                reportFail(requestID,resCode,resMsg,extra);
            }
        }else{
            reportFail(requestID, ErrorCode.EMPTY_RESULT.getValue()+"",ErrorCode.EMPTY_RESULT.getMessage()+"",extra);
        }
    }
}

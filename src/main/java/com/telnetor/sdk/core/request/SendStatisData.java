/*
 * Posts statistics data to the pay center and ignores the response, because onResult does nothing,
 * so the callback gets neither success nor failure from this class.
 */
package com.telnetor.sdk.core.request;

import com.telnetor.sdk.net.ParamsArrayList;
import com.telnetor.sdk.net.callback.IRequestCallBack;
import com.telnetor.sdk.net.request.BaseRequest;

import java.util.HashMap;

/**
 * 功能描述：统计数据
 */
public class SendStatisData extends BaseRequest {

    public SendStatisData(IRequestCallBack callBack) {
        super(callBack);
        mUrl = "https://paycenter.example/appservice/sendStatisData";
    }

    @Override
    public void execute(String actionTag, Object params, ParamsArrayList paramsArrayList, ParamsArrayList bodyParams) {
        getStringResponse(actionTag, params, paramsArrayList, bodyParams);
    }

    @Override
    public void onResult(String actionTag, Object params, HashMap attach) {

    }
}

/*
 * Loads an order along with its account and contract info. sdkScene is read before resCode is
 * checked, so it reaches the caller on both success and server-failure paths. On success the
 * result is an OrderModel, and a new map holds accountInfo, contractInfo and sdkScene. The
 * caller's extra is passed on only when the reply is not a usable string.
 */
package com.telnetor.sdk.core.request;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telnetor.sdk.core.model.AccountInfoModel;
import com.telnetor.sdk.core.model.ContractInfoModel;
import com.telnetor.sdk.core.model.OrderModel;
import com.telnetor.sdk.net.ParamsArrayList;
import com.telnetor.sdk.net.callback.IRequestCallBack;
import com.telnetor.sdk.net.error.ErrorCode;
import com.telnetor.sdk.net.request.BaseRequest;

import java.util.HashMap;

/**
 * 获取订单信息
 */
public class GetOrder extends BaseRequest {

    public GetOrder(IRequestCallBack requestCallBack) {
        super(requestCallBack);
        // Overrides whatever endpoint the base constructor put in mUrl.
        mUrl = "https://paycenter.58.com/appservice/getorder";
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
            // Read ahead of the resCode check because both branches below put it in their map.
            String sdkScene = jsonObject.getString("sdkScene");
            if (TextUtils.equals("0", resCode)) {
                // orderInfo, accountInfo and contractInfo are each nested JSON read as a string
                // and bound to their own model class.
                OrderModel orderModel = JSON.parseObject(jsonObject.getString("orderInfo"), OrderModel.class);
                AccountInfoModel accountInfoModel = JSON.parseObject(jsonObject.getString("accountInfo"), AccountInfoModel.class);
                // The map is typed as Object because it mixes model objects with the sdkScene
                // string.
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("accountInfo", accountInfoModel);
                ContractInfoModel contractInfoModel = JSON.parseObject(jsonObject.getString("contractInfo"), ContractInfoModel.class);
                map.put("contractInfo", contractInfoModel);
                map.put("sdkScene", sdkScene);
                reportSuccess(requestID, orderModel, map);
            } else {
                String resMsg = jsonObject.getString("resMsg");
                // On a server failure the caller's extra is replaced by a fresh map holding only
                // sdkScene, so the UI can still act on the scene.
                HashMap<String, Object> map1 = new HashMap<String, Object>();
                map1.put("sdkScene", sdkScene);
                reportFail(requestID, resCode, resMsg, map1);
            }
        } else {
            // A null or non-String reply passes the caller's original extra with EMPTY_RESULT.
            reportFail(requestID, ErrorCode.EMPTY_RESULT.getValue() + "", ErrorCode.EMPTY_RESULT.getMessage() + "", extra);
        }
    }
}

/*
 * Sends a recharge request and maps the pay center's JSON reply to a result model. execute reads
 * the channel from the "payWayPayId" body parameter into channelId without removing it, so the
 * channel is posted too. onResult then uses that field to parse a "0" reply as WeChat, Alipay or
 * generic payment info. A "2" reply becomes an agent model, and other codes are reported as
 * failures with resMsg.
 */
package com.telnetor.sdk.core.request;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telnetor.sdk.core.model.PayInfo;
import com.telnetor.sdk.net.ParamsArrayList;
import com.telnetor.sdk.net.RequestParams;
import com.telnetor.sdk.net.callback.IRequestCallBack;
import com.telnetor.sdk.net.error.ErrorCode;
import com.telnetor.sdk.net.request.BaseRequest;
import com.telnetor.sdk.order.AgentModel;
import com.telnetor.sdk.pay.ali.AlipaySignModel;
import com.telnetor.sdk.pay.wechat.WeChatSignModel;

import java.util.HashMap;

/**
 * 功能描述：充值
 */
public class Recharge extends BaseRequest {

    /**
     * Shared between execute and onResult; null until a body carries "payWayPayId", after which a
     * later call without the key keeps the old value.
     */
    private String channelId;

    public Recharge(IRequestCallBack callBack) {
        super(callBack);
        mUrl = "https://paycenter.example/appservice/recharge";
    }

    @Override
    public void execute(String actionTag, Object params, ParamsArrayList paramsArrayList, ParamsArrayList bodyParams) {

        // Only the first matching entry counts, and the list is left unchanged, so the same
        // parameters go out in the request.
        for (RequestParams params1 : bodyParams) {
            if (TextUtils.equals(params1.mKey, "payWayPayId")) {
                channelId = (String) params1.mValue;
                break;
            }
        }

        getStringResponse(actionTag, params, paramsArrayList, bodyParams);
    }

    @Override
    public void onResult(String actionTag, Object params, HashMap attach) {

        // A null or non-string reply is reported as EMPTY_RESULT at the end.
        if (params != null && params instanceof String) {
            JSONObject mJSONObject = JSON.parseObject((String) params);

            String resCode = mJSONObject.getString("resCode");

            //成功
            if (TextUtils.equals("0", resCode)) {
                HashMap<String, String> mHashMap = new HashMap<>();
                // The response code goes into the map under "code", not "resCode" as in Pay, so
                // anything reading this attach must use that key.
                mHashMap.put("code", resCode);

                if (TextUtils.equals(channelId, "wechat")) {

                    JSONObject payJSONObject = JSON.parseObject(mJSONObject.getString("payInfo"));
                    // payInfo and rechargeInfo are nested JSON strings; the order id comes from
                    // payInfo and every signing field from rechargeInfo.
                    JSONObject contentObject = JSON.parseObject(mJSONObject.getString("rechargeInfo"));

                    WeChatSignModel rm = new WeChatSignModel();
                    rm.signPackage = contentObject.getString("package");
                    rm.partnerid = contentObject.getString("partnerid");//商家向财付通申请的商家id
                    rm.timestamp = contentObject.getString("timestamp");//时间戳,防止重放攻击
                    rm.noncestr = contentObject.getString("noncestr");//随机串
                    rm.prepayid = contentObject.getString("prepayid");//待上传订单交易号
                    rm.payid = payJSONObject.getString("payId");         //支付订单号
                    rm.appid = contentObject.getString("appid");
                    rm.sign = contentObject.getString("sign");

                    reportSuccess(actionTag, rm, mHashMap);
                } else if (TextUtils.equals(channelId, "alipay")) {
                    if (TextUtils.equals(mJSONObject.getString(""), "true")) {
                        String rechargeInfo = mJSONObject.getString("rechargeInfo");

                        AlipaySignModel rm = new AlipaySignModel();
                        rm.rechargeInfo = rechargeInfo;
                        JSONObject payJSONObject = JSON.parseObject(mJSONObject.getString("payInfo"));
                        rm.payid = payJSONObject.getString("payId");//支付订单号

                        reportSuccess(actionTag, rm, mHashMap);
                    } else {
                        // The rechargeInfo string is mapped field by field onto AlipaySignModel,
                        // and payid is then filled from payInfo.
                        AlipaySignModel rm = JSON.parseObject(mJSONObject.getString("rechargeInfo"), AlipaySignModel.class);
                        JSONObject payJSONObject = JSON.parseObject(mJSONObject.getString("payInfo"));
                        rm.payid = payJSONObject.getString("payId");//支付订单号
                        reportSuccess(actionTag, rm, mHashMap);
                    }

                } else {
                    // any other way: the pay center's own payment info, as it came
                    PayInfo payInfo = JSON.parseObject(mJSONObject.getString("payInfo"), PayInfo.class);
                    // Unlike Pay, result and message are not set here, so they keep whatever the
                    // parsed payInfo held.
                    reportSuccess(actionTag, payInfo, mHashMap);
                }
            }
            //代付
            else if (TextUtils.equals("2", resCode)) {

                HashMap<String, String> mHashMap = new HashMap<>();
                mHashMap.put("code", resCode);
                // The whole reply, not a nested field, is mapped onto AgentModel, so its fields
                // must sit at the top level of the response.
                AgentModel agent = JSON.parseObject((String) params, AgentModel.class);
                reportSuccess(actionTag, agent, mHashMap);

            } else {
                String resMsg = mJSONObject.getString("resMsg");
                reportFail(actionTag, resCode, resMsg, attach);
            }
        } else {
            reportFail(actionTag, ErrorCode.EMPTY_RESULT.getValue() + "", ErrorCode.EMPTY_RESULT.getMessage() + "", attach);
        }
    }
}

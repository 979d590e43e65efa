/*
 * Wraps the WeChat open SDK to send either a payment request or a contract-signing business
 * request. Each constructor registers an IWXAPI for the app id and records it in a static field
 * that getLastApi returns. sendRequest needs the WeChatSignModel constructor, and entrustRequest
 * needs the WeChatBusinessModel one, because each reads only its own model.
 */
package com.telnetor.sdk.pay.wechat;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class WeChatPay {

    private Context mContext = null;
    /**
     * Shared by all instances, so the most recently constructed WeChatPay wins.
     */
    private static IWXAPI lastApi = null;
    private IWXAPI api = null;
    private WeChatSignModel mOrderInfo = null;
    private WeChatBusinessModel mBusinessModel;

    public WeChatPay(Context context, WeChatBusinessModel businessParams){
        init(context, businessParams.appid);
        mBusinessModel = businessParams;
    }

    public WeChatPay(Context context, WeChatSignModel orderInfo){
        init(context, orderInfo.appid);
        mOrderInfo = orderInfo;
    }

    private void init(Context context, String appid){
        api = WXAPIFactory.createWXAPI(context, appid);
        api.registerApp(appid);
        mContext = context;
        lastApi = api;
    }

    /**
     * When no instance has been created yet, it falls back to an API object created with a null
     * app id and caches it.
     */
    public static IWXAPI getLastApi(Context context){
        if(lastApi == null){
            lastApi = WXAPIFactory.createWXAPI(context,null);
        }
        return lastApi;
    }

    public void sendRequest(){
        try {
            PayReq payRequest = new PayReq();
            payRequest.sign = mOrderInfo.sign;
            payRequest.appId = mOrderInfo.appid;
            payRequest.prepayId = mOrderInfo.prepayid;
            payRequest.nonceStr = mOrderInfo.noncestr;
            payRequest.timeStamp = mOrderInfo.timestamp;
            payRequest.partnerId = mOrderInfo.partnerid;
            // The SDK's package field is filled from signPackage.
            payRequest.packageValue = mOrderInfo.signPackage;
            api.sendReq(payRequest);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void entrustRequest(){
        WXOpenBusinessWebview.Req req = new WXOpenBusinessWebview.Req();
        req.businessType = 12;
        HashMap<String, String> queryInfo = new HashMap<>();
        queryInfo.put("sign", mBusinessModel.sign);
        queryInfo.put("appid", mBusinessModel.appid);
        queryInfo.put("mch_id", mBusinessModel.mch_id);
        queryInfo.put("plan_id", mBusinessModel.plan_id);
        queryInfo.put("version", mBusinessModel.version);
        queryInfo.put("timestamp", mBusinessModel.timestamp);
        queryInfo.put("notify_url", mBusinessModel.notify_url);
        // return_app is sent only when it is non-empty, while the other fields are sent even when
        // null.
        if(!TextUtils.isEmpty(mBusinessModel.return_app))
            queryInfo.put("return_app", mBusinessModel.return_app);
        queryInfo.put("contract_code", mBusinessModel.contract_code);
        queryInfo.put("request_serial", mBusinessModel.request_serial);
        queryInfo.put("contract_display_account", mBusinessModel.contract_display_account);
        req.queryInfo =queryInfo;
        api.sendReq(req);
    }

    /**
     * init always sets api, so the fallback branch runs only if api was cleared.
     */
    public boolean checkPaySupported(){
        if (api == null){
            api = WXAPIFactory.createWXAPI(mContext, null);
        }
        int wxSdkVersion = api.getWXAppSupportAPI();
        // minimum WeChat API level required for payment
        return wxSdkVersion >= 570425345;
    }

    public boolean checkWXAppInstall(){
        if(api == null){
            // The fallback reads mOrderInfo, which only the payment constructor sets.
            api = WXAPIFactory.createWXAPI(mContext, mOrderInfo.appid);
        }
        return api.isWXAppInstalled();
    }


}

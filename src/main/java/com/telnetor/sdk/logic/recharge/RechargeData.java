/*
 * Builds and sends the recharge SDK's network requests. Each public method except sendStatisData
 * starts from the shared base parameters read from an Order, adds its own fields, and passes them
 * to the PaySDKNetCenter singleton with an action name, mTAG and the callback given to the
 * constructor. The balance type fixed at construction sets reqVs for requests and pageType for
 * statistics. Statistics travel as one Des3-encoded JSON string instead of the base parameters.
 */
package com.telnetor.sdk.logic.recharge;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.telnetor.sdk.core.base.PaySDKNetCenter;
import com.telnetor.sdk.net.ParamsArrayList;
import com.telnetor.sdk.net.callback.IRequestUICallBack;
import com.telnetor.sdk.order.Order;
import com.telnetor.sdk.utils.Des3;
import com.telnetor.sdk.utils.Utils;

public class RechargeData {

    /**
     * This one callback is passed with every request this object sends.
     */
    private IRequestUICallBack mCallBack;
    private String mTAG;
    /**
     * Only "100", "200" and "300" are mapped specially; any other value, null included, falls back
     * to the defaults of getReqVersion and getPageType.
     */
    private String mBalanceType;

    public RechargeData(String tag, String balanceType, IRequestUICallBack callBack){
        mTAG = tag;
        mBalanceType = balanceType;
        mCallBack = callBack;
    }

    public void getRechargeInfo(Order order){
        ParamsArrayList params = getBaseReqParams(order);
        // appid is sent Des3-encoded, while merchantFrom goes as read from the order.
        params.addString("appid", Des3.encode(order.getParameter("appid")));
        params.addString("merchantFrom", order.getParameter("merchantFrom"));
        PaySDKNetCenter.getInstance().getRechargeInfo("getrechargeinfo", mTAG, params, mCallBack);
    }

    public void getGiftInfo(Order order){
        ParamsArrayList params = getBaseReqParams(order);
        params.addString("orderMoney", order.getParameter("orderMoney"));
        PaySDKNetCenter.getInstance().getGiftInfo("getgiftinfo", mTAG, params, mCallBack);
    }

    public void recharge(Order order){
        ParamsArrayList params = getBaseReqParams(order);
        params = getRechargeReqParams(params, order);
        PaySDKNetCenter.getInstance().createRecharge("recharge", mTAG, params, mCallBack);
    }

    public void getOrder(Order order, String scene){
        ParamsArrayList params = getBaseReqParams(order);
        // The order key is lower-case "payid" while the request key is "payId".
        params.addString("payId", order.getParameter("payid"));
        params.addString("extensionInfo", order.getParameter("extensionInfo"));
        // scene is passed through unchanged as sdkScene.
        params.addString("sdkScene", scene);
        PaySDKNetCenter.getInstance().getOrder("getorder", mTAG, params, mCallBack);
    }

    public void sendStatisData(Order order, String eventType, String buttonType){
        // Starts from an empty list instead of getBaseReqParams; user, merchant and device fields
        // travel inside the encoded sendData string.
        ParamsArrayList params = new ParamsArrayList();
        String sendData = getStatisData(order, eventType, buttonType);
        params.addString("sendData", sendData);
        PaySDKNetCenter.getInstance().sendStatusData("sendStatisData", mTAG, params, mCallBack);
    }

    //充值的参数
    private ParamsArrayList getRechargeReqParams(ParamsArrayList params, Order order){
        // Added on top of the base parameters; the order's channelId is sent under the name
        // sdkChannelId.
        params.addString("sdkChannelId", order.getParameter("channelId"));
        params.addString("payWayPayId", order.getParameter("payWayPayId"));
        params.addString("appid", Des3.encode(order.getParameter("appid")));
        params.addString("orderId", order.getParameter("orderId"));
        params.addString("merchantFrom", order.getParameter("merchantFrom"));
        params.addString("userTrueName", order.getParameter("userTrueName"));
        params.addString("userCreId", order.getParameter("userCreId"));
        params.addString("productName", order.getParameter("productName"));
        params.addString("productDesc", order.getParameter("productDesc"));
        params.addString("notifyUrl", order.getParameter("notifyUrl"));

        // limitPay through cashExpiryDate, and signMoney below, are sent only when non-empty,
        // while orderMoney is always added, even if empty or null.
        if(!TextUtils.isEmpty(order.getParameter("limitPay"))){
            params.addString("limitPay", order.getParameter("limitPay"));
        }
        if(!TextUtils.isEmpty(order.getParameter("financeCo"))){
            params.addString("financeCo", order.getParameter("financeCo"));
        }
        if(!TextUtils.isEmpty(order.getParameter("contractNo"))){
            params.addString("contractNo", order.getParameter("contractNo"));
        }
        if(!TextUtils.isEmpty(order.getParameter("expireDate"))){
            params.addString("expireDate", order.getParameter("expireDate"));
        }
        if(!TextUtils.isEmpty(order.getParameter("cashExpiryDate"))){
            params.addString("cashExpiryDate", order.getParameter("cashExpiryDate"));
        }

        params.addString("orderMoney", order.getParameter("orderMoney"));

        if(!TextUtils.isEmpty(order.getParameter("signMoney"))){
            params.addString("signMoney", order.getParameter("signMoney"));
        }

        return params;
    }

    //公共请求参数
    private ParamsArrayList getBaseReqParams(Order order){

        ParamsArrayList params = new ParamsArrayList();
        // Several order keys differ from the request keys: buyAccountId becomes userId, merid
        // becomes merId and payfrom becomes payFrom.
        params.addString("userId", order.getParameter("buyAccountId"));
        params.addString("merId", order.getParameter("merid"));
        params.addString("accountType",order.getParameter("accountType"));
        params.addString("cityId",order.getParameter("cityId"));
        params.addString("payFrom", order.getParameter("payfrom"));

        // The signature fields are copied from the order as they are; nothing here computes them.
        params.addString("timeStamp",order.getParameter("timeStamp"));
        params.addString("nonceStr",order.getParameter("nonceStr"));
        params.addString("baseSign",order.getParameter("baseSign"));
        params.addString("sign",order.getParameter("sign"));

        // Fixed values sent with every request built here.
        params.addString("sdkFrom", "1");
        params.addString("platFrom", "app");
        params.addString("systemType", "1");
        params.addString("appPackageName", Utils.getPackageName());
        params.addString("appVersionName", Utils.getVersionName());
        params.addString("appVersionCode", Utils.getVersionCode());

        // Brand and model are joined with no separator and spaces become underscores, so "Acme"
        // plus "X 10" gives "AcmeX_10"; an empty result is sent as "unknown".
        String phoneType = Utils.getDeviceBrand()+ Utils.getSystemModel();
        if (!TextUtils.isEmpty(phoneType))
            phoneType = phoneType.replace(" ", "_");
        else
            phoneType = "unknown";

        params.addString("reqVs",getReqVersion(mBalanceType));
        params.addString("phoneType", phoneType);
        params.addString("phoneId", Utils.getPhoneSign());
        // The same version literal is repeated in getStatisData, so the two must change together.
        params.addString("sdkVersion", "3.4.201");
        // Sent only when the order has a non-empty value.
        if(!TextUtils.isEmpty(order.getParameter("extensionInfo"))){
            params.addString("extensionInfo", order.getParameter("extensionInfo"));
        }

        return params;
    }

    //只有统计接口需要参数
    private String getStatisData(Order order, String eventType, String buttonType){

        JSONObject json = new JSONObject();

        // Repeats many base fields but adds pageType, systemVersion, accountPay, channelId and the
        // event fields, and leaves out cityId and the signature fields.
        json.put("userId", order.getParameter("buyAccountId"));
        json.put("merId", order.getParameter("merid"));
        json.put("accountType",order.getParameter("accountType"));
        json.put("payFrom", order.getParameter("payfrom"));
        json.put("platFrom", "app");
        json.put("pageType",getPageType(mBalanceType));
        json.put("systemType", "1");
        json.put("appPackageName", Utils.getPackageName());
        json.put("appVersionName", Utils.getVersionName());
        json.put("appVersionCode", Utils.getVersionCode());

        String phoneType = Utils.getDeviceBrand()+ Utils.getSystemModel();
        if (!TextUtils.isEmpty(phoneType))
            phoneType = phoneType.replace(" ", "_");
        else
            phoneType = "unknown";

        json.put("phoneType", phoneType);
        json.put("phoneId", Utils.getPhoneSign());
        json.put("sdkVersion", "3.4.201");
        json.put("systemVersion", Utils.getSystemVersion());

        json.put("accountPay", order.getParameter("accountpay"));
        json.put("channelId", order.getParameter("channelId"));
        json.put("eventType", eventType);
        json.put("buttonType", buttonType);
        // buttonValue is always "2", whatever buttonType is.
        json.put("buttonValue", "2");

        // The whole JSON text is Des3-encoded into the single sendData value.
        return Des3.encode(json.toString());
    }

    /**
     * Maps the balance type to reqVs: "100" gives "1", "200" gives "2", and "300" or any other
     * value, null included, gives "3"; TextUtils.equals accepts null.
     */
    private String getReqVersion(String mBalanceType){
        if(TextUtils.equals(mBalanceType, "100"))
            return "1";
        else  if(TextUtils.equals(mBalanceType, "200"))
            return "2";
        else  if(TextUtils.equals(mBalanceType, "300"))
            return "3";
        return "3";
    }

    /**
     * Maps the balance type to pageType: "100" gives "11", "200" gives "14", and anything else,
     * null included, gives "1".
     */
    private String getPageType(String mBalanceType){
        if(TextUtils.equals(mBalanceType, "100"))
            return "11";
        else  if(TextUtils.equals(mBalanceType, "200"))
            return "14";
        else  if(TextUtils.equals(mBalanceType, "300"))
            return "1";
        return "1";
    }
}

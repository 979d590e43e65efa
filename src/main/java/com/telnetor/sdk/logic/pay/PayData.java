/*
 * Builds the request parameters for each payment-service call from an Order and hands them to
 * PaySDKNetCenter. Each request goes with a fixed request id, the tag given at construction and
 * the caller's IRequestUICallBack, which later receives the reply under that id. Every request
 * except the logging call starts from getBaseReqParams, which adds account, signature, app and
 * device fields; each request method then appends its own fields. The balance type passed to the
 * constructor selects the pageType and reqVs values sent with those requests.
 */
package com.telnetor.sdk.logic.pay;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.telnetor.sdk.core.base.PaySDKNetCenter;
import com.telnetor.sdk.net.ParamsArrayList;
import com.telnetor.sdk.net.callback.IRequestUICallBack;
import com.telnetor.sdk.order.Order;
import com.telnetor.sdk.utils.Des3;
import com.telnetor.sdk.utils.Utils;

import java.util.HashMap;

public class PayData {

    /**
     * Passed to PaySDKNetCenter with each request, alongside the request id.
     */
    private String mTAG;
    /**
     * Used only as the argument to getPageType and getReqVersion.
     */
    private String mBalanceType;
    private IRequestUICallBack mCallBack;

    public PayData(String tag, String balanceType, IRequestUICallBack callBack) {
        mTAG = tag;
        mBalanceType = balanceType;
        mCallBack = callBack;
    }

    /**
     * @describe getInfo请求方法
     */
    public void reqGetInfo(Order order) {
        ParamsArrayList mGetInfoArrayList = getBaseReqParams(order);
        mGetInfoArrayList.addString("accountType", order.getParameter("accountType"));
        mGetInfoArrayList.addString("merchantFrom", order.getParameter("merchantFrom"));
        mGetInfoArrayList.addString("cityId", order.getParameter("cityId"));
        // appid is passed through Des3.encode before sending, as in createPay; the other fields go
        // as stored in the order.
        mGetInfoArrayList.addString("appid", Des3.encode(order.getParameter("appid")));
        mGetInfoArrayList.addString("extensionInfo", order.getParameter("extensionInfo"));
        PaySDKNetCenter.getInstance().getInfo("getinfo", mTAG, mGetInfoArrayList, mCallBack);
    }

    /***
     * TransferAccount请求方法
     */
    protected void getTransferAccount(Order order) {
        ParamsArrayList mTransferAccountParams = getBaseReqParams(order);
        mTransferAccountParams.addString("accountType", order.getParameter("accountType"));
        mTransferAccountParams.addString("extensionInfo", order.getParameter("extensionInfo"));
        PaySDKNetCenter.getInstance().getTransferAccount("gettransferaccount", mTAG, mTransferAccountParams, mCallBack);
    }

    /**
     * @describe 创建支付请求方法
     */
    public void createPay(Order order) {
        ParamsArrayList mPayParams = getBaseReqParams(order);
        getPayReqParams(mPayParams, order);
        PaySDKNetCenter.getInstance().createPay("pay", mTAG, mPayParams, mCallBack);
    }

    /**
     * @describe 获取最终支付结果请求方法
     */
    public void getOrder(Order order, String sdkScene) {
        ParamsArrayList mOrderParams = getBaseReqParams(order);
        // Order keys and wire keys differ in case: the stored "payid" is sent as "payId". sdkScene
        // is sent exactly as the caller gives it.
        mOrderParams.addString("payId", order.getParameter("payid"));
        mOrderParams.addString("extensionInfo", order.getParameter("extensionInfo"));
        mOrderParams.addString("sdkScene", sdkScene);
        PaySDKNetCenter.getInstance().getOrder("getorder", mTAG, mOrderParams, mCallBack);
    }

    /**
     * @describe 用户行为埋点接口
     */
    public void sendStatusData(Order order, String eventType, String buttonType, String buttonValue) {
        // Unlike the other requests, this one carries no base parameters as separate fields.
        // Everything goes as a single "sendData" value built by getStatusData.
        ParamsArrayList mUserOperationLogParams = new ParamsArrayList();
        mUserOperationLogParams.addString("sendData", getStatusData(order, eventType, buttonType, buttonValue));
        PaySDKNetCenter.getInstance().sendStatusData("sendStatisData", mTAG, mUserOperationLogParams, mCallBack);
    }

    /**
     * @describe 基础请求参数
     */
    private ParamsArrayList getBaseReqParams(Order mPayOrder) {
        // userId and merId come from the order's "buyAccountId" and "merid" keys. timeStamp,
        // nonceStr and baseSign are copied unchanged from the order, not generated here.
        ParamsArrayList mBaseReqParams = new ParamsArrayList();
        mBaseReqParams.addString("userId", mPayOrder.getParameter("buyAccountId"));
        mBaseReqParams.addString("merId", mPayOrder.getParameter("merid"));
        mBaseReqParams.addString("timeStamp", mPayOrder.getParameter("timeStamp"));
        mBaseReqParams.addString("nonceStr", mPayOrder.getParameter("nonceStr"));
        mBaseReqParams.addString("baseSign", mPayOrder.getParameter("baseSign"));
        mBaseReqParams.addString("sdkFrom", "1");
        mBaseReqParams.addString("platFrom", "app");
        mBaseReqParams.addString("systemType", "1");
        mBaseReqParams.addString("appPackageName", Utils.getPackageName());
        mBaseReqParams.addString("appVersionName", Utils.getVersionName());
        mBaseReqParams.addString("appVersionCode", Utils.getVersionCode());
        // Brand and model are joined without a separator and spaces become underscores, e.g.
        // "Brand" + "Model A" gives "BrandModel_A". An empty join is sent as "unknown".
        String phoneType = Utils.getDeviceBrand() + Utils.getSystemModel();
        if (!TextUtils.isEmpty(phoneType))
            phoneType = phoneType.replace(" ", "_");
        else
            phoneType = "unknown";
        mBaseReqParams.addString("phoneType", phoneType);
        mBaseReqParams.addString("systemVersion", Utils.getSystemVersion());
        mBaseReqParams.addString("pageType", getPageType(mBalanceType));
        mBaseReqParams.addString("reqVs", getReqVersion(mBalanceType));
        mBaseReqParams.addString("sdkVersion", "3.4.201");
        return mBaseReqParams;
    }

    /**
     * @describe 支付相关的请求参数
     */
    private ParamsArrayList getPayReqParams(ParamsArrayList mPayParams, Order order) {
        // accountPay, balancePaid and limitPay are added only when the order holds a non-empty
        // value. Every other field is added unconditionally with whatever getParameter returns.
        if (!TextUtils.isEmpty(order.getParameter("accountpay"))) {
            mPayParams.addString("accountPay", order.getParameter("accountpay"));
        }
        mPayParams.addString("sdkChannelId", order.getParameter("channelId"));
        mPayParams.addString("payWayPayId", order.getParameter("payWayPayId"));
        mPayParams.addString("appid", Des3.encode(order.getParameter("appid")));
        mPayParams.addString("orderId", order.getParameter("orderId"));
        mPayParams.addString("accountType", order.getParameter("accountType"));
        mPayParams.addString("orderMoney", order.getParameter("orderMoney"));
        if (!TextUtils.isEmpty(order.getParameter("balancePaid"))) {
            mPayParams.addString("balancePaid", order.getParameter("balancePaid"));
        }
        mPayParams.addString("validPayTime", order.getParameter("validPayTime"));
        if (!TextUtils.isEmpty(order.getParameter("limitPay"))) {
            mPayParams.addString("limitPay", order.getParameter("limitPay"));
        }
        mPayParams.addString("cityId", order.getParameter("cityId"));
        // Lower-case order keys are renamed for the request: "starttime" becomes "startTime",
        // "endtime" becomes "endTime" and "payfrom" becomes "payFrom".
        mPayParams.addString("startTime", order.getParameter("starttime"));
        mPayParams.addString("endTime", order.getParameter("endtime"));
        mPayParams.addString("userTrueName", order.getParameter("userTrueName"));
        mPayParams.addString("userCreId", order.getParameter("userCreId"));
        mPayParams.addString("merchantFrom", order.getParameter("merchantFrom"));
        mPayParams.addString("productName", order.getParameter("productName"));
        mPayParams.addString("productDesc", order.getParameter("productDesc"));
        mPayParams.addString("notifyUrl", order.getParameter("notifyUrl"));
        mPayParams.addString("extensionInfo", order.getParameter("extensionInfo"));
        mPayParams.addString("sign", order.getParameter("sign"));
        mPayParams.addString("payFrom", order.getParameter("payfrom"));
        mPayParams.addString("phoneId", Utils.getPhoneSign());
        // Returns the same list it was given, already extended; createPay relies on the mutation
        // and ignores the return value.
        return mPayParams;
    }

    /**
     * Relays each reply to the constructor's callback and does nothing when that callback is null.
     */
    public IRequestUICallBack callBack = new IRequestUICallBack() {
        @Override
        public void onUIThreadSuccess(String requestID, Object result, HashMap extra) {
            if (mCallBack != null) {
                mCallBack.onUIThreadSuccess(requestID, result, extra);
            }
        }

        @Override
        public void onUIThreadFail(String requestID, String errorCode, String errorMsg, HashMap extra) {
            if (mCallBack != null) {
                mCallBack.onUIThreadFail(requestID, errorCode, errorMsg, extra);
            }
        }
    };

    /**
     * @describe 埋点信息
     */
    private String getStatusData(Order order, String eventType, String buttonType, String buttonValue) {
        // The fields repeat most base parameters plus the event fields. accountPay is put even
        // when empty, unlike in getPayReqParams.
        JSONObject mStatusDataObject = new JSONObject();
        mStatusDataObject.put("userId", order.getParameter("buyAccountId"));
        mStatusDataObject.put("merId", order.getParameter("merid"));
        mStatusDataObject.put("accountType", order.getParameter("accountType"));
        mStatusDataObject.put("payFrom", order.getParameter("payfrom"));
        mStatusDataObject.put("platFrom", "app");
        mStatusDataObject.put("pageType", getPageType(mBalanceType));
        mStatusDataObject.put("systemType", "1");
        mStatusDataObject.put("appPackageName", Utils.getPackageName());
        mStatusDataObject.put("appVersionName", Utils.getVersionName());
        mStatusDataObject.put("appVersionCode", Utils.getVersionCode());
        String phoneType = Utils.getDeviceBrand() + Utils.getSystemModel();
        if (!TextUtils.isEmpty(phoneType))
            phoneType = phoneType.replace(" ", "_");
        else
            phoneType = "unknown";
        mStatusDataObject.put("phoneType", phoneType);
        mStatusDataObject.put("phoneId", Utils.getPhoneSign());
        mStatusDataObject.put("sdkVersion", "3.4.201");
        mStatusDataObject.put("systemVersion", Utils.getSystemVersion());
        mStatusDataObject.put("accountPay", order.getParameter("accountpay"));
        mStatusDataObject.put("channelId", order.getParameter("channelId"));
        mStatusDataObject.put("eventType", eventType);
        mStatusDataObject.put("buttonType", buttonType);
        mStatusDataObject.put("buttonValue", buttonValue);
        // The whole JSON text is passed through Des3.encode, and that string becomes the sendData
        // value.
        String mStatusStr = mStatusDataObject.toString();
        return Des3.encode(mStatusStr);
    }

    /**
     * Maps balance type to page type: "100" gives 12, "200" gives 15, and "300", any other value
     * or null gives 2.
     */
    private String getPageType(String type) {
        int mPageType = 2;
        if (TextUtils.equals(type, "100")) {
            mPageType = 12;
        } else if (TextUtils.equals(type, "200")) {
            mPageType = 15;
        } else if (TextUtils.equals(type, "300")) {
            mPageType = 2;
        }
        return mPageType + "";
    }

    /**
     * Maps balance type to request version: "100" gives 1, "200" gives 2, and anything else,
     * including null, gives 3.
     */
    private String getReqVersion(String type) {
        int mType = 3;
        if (TextUtils.equals(type, "100")) {
            mType = 1;
        } else if (TextUtils.equals(type, "200")) {
            mType = 2;
        } else if (TextUtils.equals(type, "300")) {
            mType = 3;
        }
        return mType + "";
    }
}

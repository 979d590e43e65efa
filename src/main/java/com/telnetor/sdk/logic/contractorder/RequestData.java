/*
 * Turns an Order into the form bodies for the contract-payment network calls and passes each to
 * the PaySDKNetCenter singleton, along with a path string and the tag and callback stored at
 * construction. Most methods begin with getBaseReqParams, which reads identity and signing fields
 * from the Order and adds app and device details, then appends fields specific to the call.
 * getEntrustInfo builds its full body inline instead. In this package ContractOrderApi creates it
 * with a null callback, and each method builds a fresh body, so calls do not depend on one
 * another.
 */
package com.telnetor.sdk.logic.contractorder;

import android.text.TextUtils;

import com.telnetor.sdk.core.base.PaySDKNetCenter;
import com.telnetor.sdk.net.ParamsArrayList;
import com.telnetor.sdk.net.callback.IRequestUICallBack;
import com.telnetor.sdk.order.Order;
import com.telnetor.sdk.utils.Utils;

public class RequestData {

    /**
     * Passed as the tag argument on every request sent from this instance.
     */
    private String mTAG;
    /**
     * Forwarded as-is to each PaySDKNetCenter call and never invoked here; it may be null, as
     * ContractOrderApi passes.
     */
    private IRequestUICallBack mCallBack;

    public RequestData(String tag, IRequestUICallBack callBack) {
        mTAG = tag;
        mCallBack = callBack;


    }




    /**
     * Only the base fields are sent for this path.
     */
    void getChannelInfo(Order order) {
        ParamsArrayList body = getBaseReqParams(order);
        PaySDKNetCenter.getInstance().getChannelInfo("getchannelinfo", mTAG, body, mCallBack);
    }

    /**
     * getContractOrderParams appends to the list that getBaseReqParams created; its return value
     * is ignored because both refer to the same object.
     */
    void contractOrder(Order order) {
        ParamsArrayList body = getBaseReqParams(order);
        getContractOrderParams(body, order);
        PaySDKNetCenter.getInstance().contractOrder("pappay/contractorder", mTAG, body, mCallBack);
    }

    /**
     * Skips getBaseReqParams, so this body has no merchantFrom or pageType and puts the channel
     * under sdkChannelId. Several Order keys are renamed when sent, such as buyAccountId to
     * userId.
     */
    void getEntrustInfo(Order order) {
        ParamsArrayList body = new ParamsArrayList();
        body.addString("sdkChannelId", order.getParameter("channelId"));
        body.addString("merId", order.getParameter("merid"));
        body.addString("planId", order.getParameter("planId"));
        body.addString("contractCode", order.getParameter("contractCode"));
        body.addString("accountName", order.getParameter("accountName"));
        body.addString("notifyUrl", order.getParameter("notifyUrl"));
        body.addString("sign", order.getParameter("sign"));
        body.addString("userId", order.getParameter("buyAccountId"));
        body.addString("timeStamp", order.getParameter("timeStamp"));
        body.addString("nonceStr", order.getParameter("nonceStr"));
        body.addString("baseSign", order.getParameter("baseSign"));
        body.addString("returnApp", order.getParameter("returnApp"));
        body.addString("v1", order.getParameter("v1"));
        body.addString("v2", order.getParameter("v2"));
        body.addString("v3", order.getParameter("v3"));
        // Spelled platfrom here and platFrom in getBaseReqParams, so requests built the two ways
        // send differently named keys.
        body.addString("platfrom", "app");
        body.addString("sdkFrom", "1");
        body.addString("systemType", "1");
        body.addString("appPackageName", Utils.getPackageName());
        body.addString("appVersionName", Utils.getVersionName());
        body.addString("appVersionCode", Utils.getVersionCode());
        String phoneType = Utils.getDeviceBrand() + Utils.getSystemModel();
        // For example, brand "Brand" and model "Model X 2" become "BrandModel_X_2". A null part
        // turns into the text null during concatenation, so unknown is used only when both parts
        // are empty strings.
        if (!TextUtils.isEmpty(phoneType)) {
            phoneType = phoneType.replace(" ", "_");
        } else {
            phoneType = "unknown";
        }
        body.addString("phoneType", phoneType);
        body.addString("systemVersion", Utils.getSystemVersion());

        PaySDKNetCenter.getInstance().getEntrustInfo("entrust", mTAG, body, mCallBack);
    }

    /**
     * Adds v1 to v3 and the plan, channel and contract identifiers to the base fields; the channel
     * is sent under channelId here.
     */
    void queryEntrust(Order order) {
        ParamsArrayList body = getBaseReqParams(order);
        body.addString("v1", order.getParameter("v1"));
        body.addString("v2", order.getParameter("v2"));
        body.addString("v3", order.getParameter("v3"));
        body.addString("planId", order.getParameter("planId"));
        body.addString("channelId", order.getParameter("channelId"));
        body.addString("contractCode", order.getParameter("contractCode"));
        PaySDKNetCenter.getInstance().queryEntrust("queryentrust", mTAG, body, mCallBack);
    }

    /**
     * The Order's payid goes out as payId. ContractOrderApi calls this only after confirming payid
     * is non-empty.
     */
    void getOrder(Order order) {
        ParamsArrayList body = getBaseReqParams(order);
        body.addString("payId", order.getParameter("payid"));
        body.addString("planId", order.getParameter("planId"));
        body.addString("channelId", order.getParameter("channelId"));
        body.addString("contractCode", order.getParameter("contractCode"));
        PaySDKNetCenter.getInstance().getOrder("getorder", mTAG, body, mCallBack);
    }

    /**
     * Base fields, then getContractRechargeParams fills the same list, which is sent on the
     * pappay/contractrecharge path.
     */
    void contractRecharge(Order order) {
        ParamsArrayList body = getBaseReqParams(order);
        getContractRechargeParams(body, order);
        PaySDKNetCenter.getInstance().contractRecharge("pappay/contractrecharge", mTAG, body, mCallBack);
    }

    /**
     * 周期扣款模式下单请求参数
     *
     * @param params ParamsArrayList
     * @return ParamsArrayList
     */
    private ParamsArrayList getContractOrderParams(ParamsArrayList params, Order order) {
        params.addString("orderId", order.getParameter("orderId"));
        params.addString("accountType", order.getParameter("accountType"));
        params.addString("orderMoney", order.getParameter("orderMoney"));
        // The channel is sent as sdkChannelId in this body but as channelId in the recharge body.
        params.addString("sdkChannelId", order.getParameter("channelId"));
        params.addString("cityId", order.getParameter("cityId"));

        // The Order's starttime and endtime keys are sent as startTime and endTime.
        params.addString("startTime", order.getParameter("starttime"));
        params.addString("endTime", order.getParameter("endtime"));

        params.addString("payFrom", order.getParameter("payfrom"));
        params.addString("productName", order.getParameter("productName"));
        params.addString("productDesc", order.getParameter("productDesc"));
        params.addString("notifyUrl", order.getParameter("notifyUrl"));
        params.addString("sign", order.getParameter("sign"));
        // Only limitPay is skipped when null or empty; all other fields in this body are added
        // unconditionally.
        if (!TextUtils.isEmpty(order.getParameter("limitPay"))) {
            params.addString("limitPay", order.getParameter("limitPay"));
        }
        params.addString("extensionInfo", order.getParameter("extensionInfo"));
        // A fixed APP value that does not come from the Order.
        params.addString("tradeType", "APP");
        params.addString("planId", order.getParameter("planId"));
        params.addString("contractCode", order.getParameter("contractCode"));
        params.addString("accountName", order.getParameter("accountName"));
        params.addString("contractNotifyUrl", order.getParameter("contractNotifyUrl"));
        return params;
    }

    /**
     * 周期扣款模式充值请求参数
     *
     * @param params ParamsArrayList
     * @return ParamsArrayList
     */
    private ParamsArrayList getContractRechargeParams(ParamsArrayList params, Order order) {
        params.addString("orderId", order.getParameter("orderId"));
        params.addString("accountType", order.getParameter("accountType"));
        params.addString("orderMoney", order.getParameter("orderMoney"));
        params.addString("channelId", order.getParameter("channelId"));

        params.addString("cityId", order.getParameter("cityId"));

        params.addString("payFrom", order.getParameter("payfrom"));
        params.addString("productName", order.getParameter("productName"));
        params.addString("productDesc", order.getParameter("productDesc"));
        params.addString("notifyUrl", order.getParameter("notifyUrl"));
        params.addString("sign", order.getParameter("sign"));
        // These five fields are added only when non-empty, so a missing value removes the key
        // rather than sending it blank.
        if (!TextUtils.isEmpty(order.getParameter("limitPay"))) {
            params.addString("limitPay", order.getParameter("limitPay"));
        }
        if (!TextUtils.isEmpty(order.getParameter("financeCo"))) {
            params.addString("financeCo", order.getParameter("financeCo"));
        }
        if (!TextUtils.isEmpty(order.getParameter("contractNo"))) {
            params.addString("contractNo", order.getParameter("contractNo"));
        }
        if (!TextUtils.isEmpty(order.getParameter("expireDate"))) {
            params.addString("expireDate", order.getParameter("expireDate"));
        }
        if (!TextUtils.isEmpty(order.getParameter("cashExpiryDate"))) {
            params.addString("cashExpiryDate", order.getParameter("cashExpiryDate"));
        }

        params.addString("extensionInfo", order.getParameter("extensionInfo"));
        params.addString("tradeType", "APP");
        params.addString("planId", order.getParameter("planId"));
        params.addString("contractCode", order.getParameter("contractCode"));
        params.addString("accountName", order.getParameter("accountName"));
        params.addString("contractNotifyUrl", order.getParameter("contractNotifyUrl"));
        // phoneId and sdkVersion are added to the recharge body only; sdkVersion is a literal, not
        // a value read at runtime.
        params.addString("phoneId", Utils.getPhoneSign());
        params.addString("sdkVersion", "3.4.201");
        return params;


    }

    /**
     * 构建基础的BodyParams
     *
     * @param mPayOrder PayOrder
     * @return ParamsArrayList
     */
    private ParamsArrayList getBaseReqParams(Order mPayOrder) {
        ParamsArrayList params = new ParamsArrayList();
        // Every base-built request opens with these fields, copied from the Order under new names
        // where they differ, such as merid to merId.
        params.addString("userId", mPayOrder.getParameter("buyAccountId"));
        params.addString("merId", mPayOrder.getParameter("merid"));
        params.addString("timeStamp", mPayOrder.getParameter("timeStamp"));
        params.addString("nonceStr", mPayOrder.getParameter("nonceStr"));
        params.addString("baseSign", mPayOrder.getParameter("baseSign"));
        // sdkFrom, platFrom and systemType are constants that do not depend on the Order.
        params.addString("sdkFrom", "1");
        params.addString("merchantFrom", mPayOrder.getParameter("merchantFrom"));
        params.addString("platFrom", "app");
        params.addString("systemType", "1");
        params.addString("appPackageName", Utils.getPackageName());
        params.addString("appVersionName", Utils.getVersionName());
        params.addString("appVersionCode", Utils.getVersionCode());

        String phoneType = Utils.getDeviceBrand() + Utils.getSystemModel();
        // Spaces in the combined brand and model become underscores, with unknown used only when
        // both are empty strings.
        if (!TextUtils.isEmpty(phoneType)) {
            phoneType = phoneType.replace(" ", "_");
        } else {
            phoneType = "unknown";
        }
        params.addString("phoneType", phoneType);
        params.addString("systemVersion", Utils.getSystemVersion());
        // getPageType returns a constant, so every base body carries the same value.
        params.addString("pageType", getPageType());
        return params;
    }



    /**
     * Shared constant used for the pageType field of all base-built requests.
     */
    private String getPageType() {
        return "18";
    }

}

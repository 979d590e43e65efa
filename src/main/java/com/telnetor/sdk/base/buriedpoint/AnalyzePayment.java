/*
 * Builds cashier-page tracking events and hands each one to the listener registered on the
 * PaySDKManager singleton. Every public reporting method fills a String-to-String map (or passes
 * null), stamps it with the current wall-clock time, and calls PaySDKManager.callBack with a fixed
 * action id and a page id. If no listener is set, the event is dropped there. The static mPageId
 * is the only shared state: setCurPageId and setLoadPage write it, getPageId reads it, and the
 * other reporters take their page id as a parameter instead. Channel ids 119, 117 and 1000 are
 * mapped to payment-type labels in several methods, and each method handles other ids in its own
 * way.
 */
package com.telnetor.sdk.base.buriedpoint;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * 收银台埋点统计
 */
public class AnalyzePayment {
    //记录pageid
    private static String mPageId = "58Pay_Page_Other";

    /**
     * Overwrites the shared page id without reporting anything; passing null or an empty string
     * makes getPageId fall back to the default.
     */
    public static void setCurPageId(String pageId) {
        AnalyzePayment.mPageId = pageId;
    }

    public static String getPageId() {
        // Null or empty falls back to the same default the field starts with, so callers always
        // get a non-empty id.
        return TextUtils.isEmpty(mPageId) ? "58Pay_Page_Other" : mPageId;
    }
    //获取当前时间
    public static long getCurTime() {
        // Wall-clock milliseconds since the epoch, read once per event just before the callback.
        return System.currentTimeMillis();
    }

    /**
     * 收银台页面加载
     * @param pageID
     */
    public static void setLoadPage(final String pageID){
        // Unlike the other reporters, page load also records the page id in the shared field, so
        // later getPageId calls return it.
        mPageId = pageID;
        // Page load is always reported as code 0 with msg success; there is no failure variant.
        final HashMap<String,String> data  = new HashMap<>();
        data.put("code","0");
        data.put("msg","success");
        PaySDKManager.getInstance().callBack("58Pay_Load_Page",pageID,data,getCurTime());
    }
    /**
     * 收银台页面主动关闭
     * @param pageID
     */
    public static void setViewBack(final String pageID){
        // No detail map: the listener receives null data for this action, as it does for both
        // view-count actions.
        PaySDKManager.getInstance().callBack("58Pay_View_Back",pageID,null,getCurTime());
    }

    /**
     * 收银台使用余额统计（余额切换埋点）
     * @param pageID
     * @param isChecked
     */
    public static void setViewUseBalance(final String pageID, final boolean isChecked){
        HashMap<String,String> data  = new HashMap<>();
        // The toggle state is encoded twice: code 0 with msg y when checked, and code -1 with msg
        // n when not.
        if (isChecked){
            data.put("code","0");
            data.put("msg","y");
        }else{
            data.put("code","-1");
            data.put("msg","n");
        }
        PaySDKManager.getInstance().callBack("58Pay_View_Use_Balance",pageID,data,getCurTime());
    }
    /**
     * 收银台页面支付方式统计（支付方式切换埋点）
     * @param mChannelId
     */
    public static void setViewPayType(final String mChannelId, final String pageID){
        HashMap<String,String> data  = new HashMap<>();
        // Channel 119 gives code 2, 117 gives code 1 and 1000 gives code 3, each with a label msg;
        // any other id, including null, leaves the map empty but the event is still sent.
        if (TextUtils.equals(mChannelId,"119")){
            data.put("code","2");
            data.put("msg","aliPay");
        }else if (TextUtils.equals(mChannelId,"117")){
            data.put("code","1");
            data.put("msg","weChat");
        }else if (TextUtils.equals(mChannelId,"1000")){
            data.put("code","3");
            data.put("msg","cash");
        }
        PaySDKManager.getInstance().callBack("58Pay_View_Pay_Type",pageID,data,getCurTime());
    }
    /**
     * 收银台页面显示次数（页面打开时数据）
     * @param pageID
     */
    public static void setViewCount(final String pageID){
        PaySDKManager.getInstance().callBack("58Pay_View_Count",pageID,null,getCurTime());
    }
    /**
     * 收银台页面显示次数（页面渲染完成后）
     * @param pageID
     */
    public static void setViewCountChange(final String pageID){
        // Same shape as setViewCount, but a separate action id lets the listener tell page-open
        // counts from render-complete counts.
        PaySDKManager.getInstance().callBack("58Pay_View_Count_Change",pageID,null,getCurTime());

    }

    /**
     * 收银台支付（确认支付）
     * @param mChannelId
     * @param pageID
     * @param code
     * @param msg
     * @param isUseBalance
     * @param netType
     */
    public static void setViewPayAction(final String mChannelId, final String pageID, final int code, final String msg, final boolean isUseBalance, String netType){
        final HashMap<String,String> payData  = new HashMap<>();
        // netType is stored as given; a null value becomes a null entry, which HashMap accepts.
        payData.put("netType",netType);
        if (TextUtils.equals("119",mChannelId)){
            payData.put("payType","aliPay");
        }else if (TextUtils.equals("117",mChannelId)){
            payData.put("payType","weChat");
        }else if (TextUtils.equals("1000",mChannelId)){
            payData.put("payType","cash");
        }else{
            payData.put("payType","balance");
        }
        payData.put("isUseBalance", isUseBalance ? "y" : "n");
        // The numeric code becomes its decimal text, e.g. -2 becomes "-2".
        payData.put("code", code+"");
        // Code 0 means success: the caller's msg is discarded and isAlert is n. Any other code
        // keeps msg and sets isAlert to y.
        if (code == 0){
            payData.put("msg","success");
            payData.put("isAlert","n");

        }else {
            payData.put("msg", msg);
            payData.put("isAlert","y");
        }
        PaySDKManager.getInstance().callBack("58Pay_View_Pay",pageID,payData,getCurTime());
    }

    /**
     * 获取用户信息统计
     * @param pageID
     * @param code
     * @param msg
     * @param netType
     */
    public static void setRequestUserInfo(final String pageID, final int code, final String msg, final String netType){
        HashMap<String,String> data  = new HashMap<>();
        // Both branches store the code, and only msg differs: it is replaced by success when code
        // is 0. So code 5 with msg timeout is sent as code 5, msg timeout.
        if (code == 0){
            data.put("code",String.valueOf(code));
            data.put("msg","success");
        }else{
            data.put("code",String.valueOf(code));
            data.put("msg",msg);
        }
        data.put("netType",netType);
        PaySDKManager.getInstance().callBack("58Pay_Request_User_Info",pageID,data,getCurTime());
    }
    /**
     * 创建订单接口统计
     * @param pageID
     * @param code
     * @param msg
     * @param netType
     */
    public static void setRequestCreateOrder(final String pageID, final int code, final String msg, final String netType){
        HashMap<String,String> data  = new HashMap<>();
        // Same code/msg rule as setRequestUserInfo, under the create-order action id.
        if (code == 0){
            data.put("code",String.valueOf(code));
            data.put("msg","success");
        }else{
            data.put("code",String.valueOf(code));
            data.put("msg",msg);
        }
        data.put("netType",netType);
        PaySDKManager.getInstance().callBack("58Pay_Request_Create_Order",pageID,data,getCurTime());
    }
    /**
     * 查询订单信息接口统计
     * @param pageID
     * @param code
     * @param msg
     * @param netType
     */
    public static void setRequestOrderResult(final String pageID, final int code, final String msg, final String netType){
        HashMap<String,String> data  = new HashMap<>();
        if (code == 0){
            data.put("code",String.valueOf(code));
            data.put("msg","success");
        }else{
            data.put("code",String.valueOf(code));
            data.put("msg",msg);
        }
        data.put("netType",netType);
        // The action id string is passed exactly as written, so a listener must match it character
        // for character.
        PaySDKManager.getInstance().callBack("58Pay_Requst_Get_Order_Result",pageID,data,getCurTime());
    }

    /**
     * 支付结果统计
     * @param mChannelId
     * @param pageID
     * @param code
     * @param msg
     */
    public static void setPayResult(final String mChannelId, String pageID, final int code, final String msg, String netType){
        HashMap<String,String> data  = new HashMap<>();

        // Unmatched channel ids get no payType entry at all.
        if (TextUtils.equals(mChannelId,"119")){
            data.put("payType","aliPay");
        }else if (TextUtils.equals(mChannelId,"117")){
            data.put("payType","weChat");
        }else if (TextUtils.equals(mChannelId,"1000")){
            data.put("payType","cash");
        }
        data.put("code",String.valueOf(code));
        // Unlike the request reporters, msg is kept as given even when code is 0.
        data.put("msg",msg);
        data.put("netType",netType);
        PaySDKManager.getInstance().callBack("58_Pay_Result",pageID,data,getCurTime());
    }

}

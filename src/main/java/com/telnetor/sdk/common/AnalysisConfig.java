/*
 * Defines the string codes used in tracking records (page types, element types, button names and
 * an SDK version string) and builds one encoded tracking record from an order. getStatisData
 * collects order parameters, fixed platform values and device details into a JSON object. It
 * serializes that object and returns the text produced by Des3.encode, so the caller receives the
 * encoded form rather than plain JSON. getPageType maps a request version to one of the pay
 * page-type codes.
 */
package com.telnetor.sdk.common;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.telnetor.sdk.order.Order;
import com.telnetor.sdk.utils.Des3;
import com.telnetor.sdk.utils.SDKApp;
import com.telnetor.sdk.utils.Utils;

/**
 * 埋点
 */
public class AnalysisConfig {
    /**
     * Page-type codes are sent as strings in the pageType field; each constant has a distinct
     * value, so a record's pageType identifies exactly one of them.
     */
    public static final String ANALYSIS_PAGE_TYPE_RECHARGE = "1";
    public static final String ANALYSIS_PAGE_TYPE_PAY = "2";
    public static final String ANALYSIS_PAGE_TYPE_RECHARGE_RESULT = "4";
    public static final String ANALYSIS_PAGE_TYPE_PAY_RESULT = "5";
    public static final String ANALYSIS_PAGE_TYPE_CHARGE_OLD = "11";
    public static final String ANALYSIS_PAGE_TYPE_PAY_OLD = "12";
    public static final String ANALYSIS_PAGE_TYPE_RECHARGE_30 = "14";
    public static final String ANALYSIS_PAGE_TYPE_PAY_30 = "15";
    public static final String ANALYSIS_PAGE_TYPE_CONTRACT = "18";
    public static final String ANALYSIS_PAGE_TYPE_CONTRACT_ORDER = "19";

    /**元素类型 1为view、2为button*/
    public static final String ANALYSIS_EVENT_TYPE_VIEW = "1";
    public static final String ANALYSIS_EVENT_TYPE_BUTTON = "2";

    /**
     * Button names go into the buttonType or buttonValue fields of a record, so changing a
     * constant's spelling changes what is recorded.
     */
    public static final String ANALYSIS_BTN_CONFIRM = "confirm";
    public static final String ANALYSIS_BTN_AGAIN = "retry";
    public static final String ANALYSIS_BTN_CHANGE = "change";
    public static final String ANALYSIS_BTN_CANCLE = "cancle";
    public static final String ANALYSIS_BTN_MORE = "more";
    public static final String ANALYSIS_BTN_WXPAY = "wxPay";
    public static final String ANALYSIS_BTN_ZFBPAY = "zfbPay";
    public static final String ANALYSIS_BTN_BALANCE = "balance";
    public static final String ANALYSIS_BTN_BOUNDCARD = "boundCard";
    public static final String ANALYSIS_BTN_NEWCARD = "newCard";
    public static final String ANALYSIS_BTN_SUBMIT = "submit";
    public static final String ANALYSIS_BTN_CLOSE = "close";
    public static final String ANALYSIS_BTN_TRANSFER = "transferPay";
    public static final String ANALYSIS_BTN_FAILED_QUERY_SUBMIT = "failedQuerySubmit";
    public static final String ANALYSIS_BTN_FAILED_QUERY_CANCEL = "failedQueryCancel";
    public static final String ANALYSIS_BTN_FAILCONFIRM = "failConfirm";
    public static final String ANALYSIS_BTN_INPUT = "input";
    public static final String ANALYSIS_BTN_DETAIL = "detail";
    public static final String ANALYSIS_BTN_REFRESH = "netExceptionRefresh";
    public static final String ANALYSIS_BTN_RETURN = "netExceptionReturn";
    public static final String ANALYSIS_BTN_SUCCONFIRM = "sucConfirm";
    public static final String ANALYSIS_BTN_SUCCOPY = "sucCopy";
    public static final String ANALYSIS_BTN_SUCFINISH = "sucFinish";
    public static final String ANALYSIS_BTN_EMPTY = "empty";
    public static final String ANALYSIS_BTN_THINK = "think";
    public static final String ANALYSIS_BTN_ABANDON = "abandon";
    public static final String ANALYSIS_SDK_VERSION = "3.4.201";

    /**
     * 获取统计数据
     * @param order
     * @param pageType
     * @return
     */
    public static String getStatisData(Order order, String pageType, String eventType, String buttonType, String buttonValue){
        JSONObject object = new JSONObject();
        // The order must be non-null, since getParameter is called on it directly.
        object.put("userId", order.getParameter("buyAccountId"));
        object.put("merId", order.getParameter("merid"));
        object.put("accountType", order.getParameter("accountType"));
        object.put("platFrom", "app");
        object.put("pageType", pageType);
        object.put("systemType", "1");
        // Device and app fields are added only when SDKApp.getApp() returns an app, so records
        // built before that lack phoneId and the three app fields.
        if (SDKApp.getApp() != null) {
            object.put("phoneId", Utils.getPhoneSign());
            object.put("appPackageName",  Utils.getPackageName());
            object.put("appVersionName",  Utils.getVersionName());
            object.put("appVersionCode",  Utils.getVersionCode());
        }
        // String concatenation never yields null, so the unknown fallback applies only when both
        // parts are empty. Spaces become underscores: brand Brand and model X 2 give BrandX_2.
        String phoneType = Utils.getDeviceBrand() + Utils.getSystemModel();
        if (!TextUtils.isEmpty(phoneType)) {
            phoneType = phoneType.replace(" ", "_");
        } else {
            phoneType = "unknown";
        }
        object.put("phoneType", phoneType);
        // Unlike phoneType, systemVersion is stored exactly as Utils returns it.
        object.put("systemVersion", Utils.getSystemVersion());
        object.put("accountPay", order.getParameter("accountpay"));
        object.put("channelId",  order.getParameter("channelId"));
        // The last three fields come straight from the caller and describe the element that
        // triggered the record.
        object.put("eventType",  eventType);
        object.put("buttonType", buttonType);
        object.put("buttonValue", buttonValue);
        // The JSON text is passed to Des3.encode and that result is returned, so callers receive
        // the encoded text and never the raw JSON.
        return Des3.encode(object.toJSONString());
    }
    /**
     * Request version 1 maps to page type 12 and version 2 to 15. Version 3 and any other value,
     * including null, give 2.
     */
    private String getPageType(String reqVs)  {
        if (TextUtils.equals(reqVs, "1")) {
            return AnalysisConfig.ANALYSIS_PAGE_TYPE_PAY_OLD;
        } else if (TextUtils.equals(reqVs, "2")) {
            return AnalysisConfig.ANALYSIS_PAGE_TYPE_PAY_30;
        }else if (TextUtils.equals(reqVs, "3")) {
            return AnalysisConfig.ANALYSIS_PAGE_TYPE_PAY;
        }
        return  AnalysisConfig.ANALYSIS_PAGE_TYPE_PAY;
    }


}

/*
 * Holds one order's parameters as string key/value pairs in a serializable map, with public
 * constants for the key names a caller passes in. setParameter writes into the map, skipping empty
 * input, and getParameter reads entries back. The map is protected, so subclasses share it
 * directly.
 */
package com.telnetor.sdk.order;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;

public class Order implements Serializable {

    /**
     * Fixed stream identifier, so Order objects serialized earlier still deserialize; changing it
     * makes reading them fail with InvalidClassException.
     */
    private static final long serialVersionUID = -7060210544600464481L;

    /**
     * Key names for setParameter and getParameter; the map compares them exactly, so "orderId" and
     * "orderid" would be two separate entries.
     */
    public static final String APP_ID = "appid";
    public static final String MER_ID = "merid";
    public static final String PAY_ID = "payid";
    public static final String ORDER_ID = "orderId";
    public static final String USER_ID = "userid";

    public static final String BUY_ACCOUNT_ID = "buyAccountId";
    public static final String BASE_SIGN = "baseSign";
    public static final String ORDER_MONEY = "orderMoney";
    public static final String NOTIFY_URL = "notifyUrl";
    public static final String CHANNEL_ID = "channelId";
    public static final String RETURN_APP = "returnApp";
    public static final String PRODUCT_DESC = "productDesc";
    public static final String PRODUCT_NAME = "productName";
    public static final String SIGN = "sign";
    public static final String REQUEST_VERSION = "reqVs";

    public static final String V1 = "v1";
    public static final String V2 = "v2";
    public static final String V3 = "v3";
    public static final String USER_CRE_ID = "userCreId";
    public static final String USER_TRUE_NAME = "userTrueName";
    public static final String TRANS_TYPE = "transType";
    public static final String CONTRACT_NO = "contractNo";
    public static final String EXPIRE_DATE = "expireDate";
    public static final String FINANCE_CO = "financeCo";
    public static final String VALID_PAY_TIME = "validPayTime";
    public static final String PAY_WAY_PAY_ID = "payWayPayId";
    public static final String PLAT_FROM = "platfrom";
    public static final String MER_CHANT_FROM = "merchantFrom";
    public static final String LIMIT_PAY = "limitPay";
    public static final String PAY_FROM = "payfrom";
    public static final String SDK_FROM = "sdkFrom";
    public static final String GIFT_MONEY = "giftMoney";
    public static final String SIGN_MONEY = "signMoney";
    public static final String BALANCE_PAID = "balancePaid";
    public static final String EXTENSION_INFO = "extensionInfo";
    public static final String ACCOUNT_PAY = "accountpay";

    public static final String COOKIE = "cookie";
    public static final String PLAN_ID = "planId";
    public static final String START_TIME = "starttime";
    public static final String END_TIME = "endtime";
    public static final String ACCOUNT_NAME = "accountName";
    public static final String ACCOUNT_TYPE = "accountType";
    public static final String CITY_ID = "cityId";

    public static final String NONCE_STR = "nonceStr";
    public static final String TIME_STAMP = "timeStamp";
    public static final String CASH_EXPIRY_DATE = "cashExpiryDate";

    public static final String CONTRACT_NOTIFY_URL = "contractNotifyUrl";
    public static final String CONTRACT_CODE = "contractCode";


    protected static final String AND = "&";
    /**
     * Backing store, created in the constructor; being protected, a subclass could null it, which
     * is why getParameter checks for null.
     */
    protected HashMap<String, String> mOrder = null;

    public Order(){
        mOrder = new HashMap<String, String>();
    }

    /**
     * A null or empty key or value is silently dropped, so an existing entry cannot be cleared
     * this way: after setParameter(ORDER_ID, "A1") and then setParameter(ORDER_ID, ""), the stored
     * value is still "A1". A repeated key with a non-empty value replaces the old value.
     */
    public void setParameter(String key, String value){
        if(TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        mOrder.put(key, value);
    }

    /**
     * Returns null both for a key that was never set and when the map is null, so callers cannot
     * tell these cases apart.
     */
    public String getParameter(String key){
        return mOrder != null ? mOrder.get(key) : null;
    }

    /**
     * Turns null or empty into "" so that string concatenation never produces the text "null".
     */
    private String getValue(String param){
        return TextUtils.isEmpty(param) ? "" : param;
    }

}

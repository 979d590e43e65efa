/*
 * Holds the server base address, the service root built from it and the action-name strings for
 * each request. getUrl redirects a full address to another pay center when a system property names
 * one.
 */
package com.telnetor.sdk.core.base;

public class NetConfig {
    // 线上域名
    public static final String HOST = "https://paycenter.payment-provider.example/";
    
    /**
     * Public and non-final, so any code may set it at runtime; nothing here reads or writes it.
     */
    public static String CONFIG;

    public static final String SEND_STATUS_DATA = "sendStatisData";
    
    /**
     * Computed once at class load from HOST, so it is not affected by the jiuyetong.pay property;
     * only getUrl applies that.
     */
    public static final String API_HOST_URL_THREE_NETS = HOST + "appservice/";

    /**
     * 获取充值信息
     */
    public static final String ACTION_GET_RECHARGE_INFO = "getrechargeinfo";
    /**
     * 获取礼品卡信息
     */
    public static final String ACTION_GET_GIFT_INFO = "getgiftinfo";
    /**
     * 创建充值订单
     */
    public static final String ACTION_CREATE_RECHARGE = "createrecharge";
    /**
     * 获取渠道信息
     */
    public static final String ACTION_GET_CHANNEL_INFO = "getchannelinfo";
    /**
     * 查询授权
     */
    public static final String ACTION_CHECK_APP_BID_LIMIT = "checkappbidlimit";
    /**
     * 渠道充值
     */
    public static final String ACTION_RECHARGE = "recharge";

    /**
     * 支付
     */
    public static final String ACTION_PAY = "pay";
    /**
     * 渠道支付
     */
    public static final String ACTION_CREATE_PAY = "createpay";
    /**
     * 入口接口
     */
    public static final String ACTION_GET_INFO = "getinfo";
    /**
     * 获取订单
     */
    public static final String ACTION_GET_ORDER = "getorder";
    /**
     * 获取转账账户
     */
    public static final String ACTION_GET_TRANSFER_ACCOUNT = "gettransferaccount";
    /**
     * 协议支付
     */
    public static final String ACTION_CONTRACT_ORDER = "pappay/contractorder";
    /**
     * 协议充值
     */
    public static final String ACTION_CONTRACT_RECHARGE = "pappay/contractrecharge";

    /**
     * 获取查询代扣信息
     */
    public static final String ACTION_GET_ENTRUST_INFO = "entrust";

    /**
     * 查询代扣
     */
    public static final String ACTION_QUERY_ENTRUST = "queryentrust";
    /**
     * 获取余额
     */
    public static final String ACTION_GET_ACCOUNT = "getaccount";

    /**
     * 获取钱包信息
     */
    public static final String ACTION_CHECK_USER_LINE = "checkUserLine";

    /**
     * The address a request goes to: its fixed address, or, when the system property
     * jiuyetong.pay names a pay center (e.g. "http://127.0.0.1:8080/"), the same path there.
     */
    public static String getUrl(String url) {
        String base = System.getProperty("jiuyetong.pay");
        // An unset or empty property means no redirect, and the address is returned unchanged.
        if (base == null || base.length() == 0) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        // A missing trailing slash is added to the base, so a property with or without one yields
        // the same address.
        return (base.endsWith("/") ? base : base + "/") + url.substring(path + 1);
    }
}

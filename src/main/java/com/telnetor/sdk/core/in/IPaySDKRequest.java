package com.telnetor.sdk.core.in;

import com.telnetor.sdk.net.ParamsArrayList;
import com.telnetor.sdk.net.callback.IRequestUICallBack;

/**
 * 收银台请求接口类
 */
public interface IPaySDKRequest {

    /**
     * 获取渠道信息
     *
     * @param requestID
     * @param tag
     * @param params
     * @param callback
     */
    public void getChannelInfo(String requestID, String tag, ParamsArrayList params, IRequestUICallBack callback);

    /**
     * 获取参数接口
     *
     * @param requestID
     * @param tag
     * @param params
     * @param callback
     */
    public void getInfo(String requestID, String tag, ParamsArrayList params, IRequestUICallBack callback);

    /**
     * 创建支付单接口
     *
     * @param requestID
     * @param tag
     * @param params
     * @param callback
     */
    public void createPay(String requestID, String tag, ParamsArrayList params, IRequestUICallBack callback);

    /**
     * 获取委托参数
     *
     * @param requestID
     * @param tag
     * @param params
     * @param callback
     */
    public void getEntrustInfo(String requestID, String tag, ParamsArrayList params, IRequestUICallBack callback);

    /**
     * 查询委托单状态
     *
     * @param requestID
     * @param tag
     * @param params
     * @param callback
     */
    public void queryEntrust(String requestID, String tag, ParamsArrayList params, IRequestUICallBack callback);

    /**
     * 获取充值所用的A/C账户信息，余额，限额
     *
     * @param requestID
     * @param tag
     * @param params
     * @param callback
     */
    public void getRechargeInfo(String requestID, String tag, ParamsArrayList params, IRequestUICallBack callback);

    /**
     * 创建充值单
     *
     * @param requestID
     * @param tag
     * @param params
     * @param callback
     */
    public void createRecharge(String requestID, String tag, ParamsArrayList params, IRequestUICallBack callback);

    /**
     * 获取单据信息
     *
     * @param requestID
     * @param tag
     * @param params
     * @param callback
     */
    public void getOrder(String requestID, String tag, ParamsArrayList params, IRequestUICallBack callback);

    /**
     * 获取红包信息
     *
     * @param requestID
     * @param tag
     * @param params
     * @param callback
     */
    public void getGiftInfo(String requestID, String tag, ParamsArrayList params, IRequestUICallBack callback);

    /**
     * 状态上传
     *
     * @param requestID
     * @param tag
     * @param params
     * @param callback
     */
    public void sendStatusData(String requestID, String tag, ParamsArrayList params, IRequestUICallBack callback);

    /**
     * 签约下单
     *
     * @param requestID
     * @param tag
     * @param params
     * @param callback
     */
    public void contractOrder(String requestID, String tag, ParamsArrayList params, IRequestUICallBack callback);

    /**
     * 签约充值
     *
     * @param requestID
     * @param tag
     * @param params
     * @param callback
     */
    public void contractRecharge(String requestID, String tag, ParamsArrayList params, IRequestUICallBack callback);

    /**
     * 查询转账
     *
     * @param requestID
     * @param tag
     * @param params
     * @param callback
     */
    public void getTransferAccount(String requestID, String tag, ParamsArrayList params, IRequestUICallBack callback);
}

/*
 * Starts a contract-payment flow as soon as it is constructed: it stores the Order, creates a
 * RequestData with its own simple class name as tag, and sends the channel-info request right
 * away. It then registers itself with ResultManager under both result-callback interfaces. The
 * private helpers forward the stored Order to RequestData.
 */
package com.telnetor.sdk.logic.contractorder;

import android.app.Activity;
import android.text.TextUtils;

import com.telnetor.sdk.api.ResultManager;
import com.telnetor.sdk.base.api.Pay58ResultCallback;
import com.telnetor.sdk.common.PayResult;
import com.telnetor.sdk.order.Order;

/**
 * 执行支付的主要逻辑类
 * <p>
 * 作为Pay58Result的回调类
 */
public class ContractOrderApi implements Pay58ResultCallback, com.telnetor.sdk.api.Pay58ResultCallback {

    private int mPayType;
    private Order mOrder;
    private RequestData mRequestData;


    public ContractOrderApi(Activity activity, Order order, int PayType) {
        mOrder = order;
        mPayType = PayType;
        // No request callback: this class handles none of the answers.
        mRequestData = new RequestData(ContractOrderApi.class.getSimpleName(), null);
        getChannelInfo();
        // Registration happens after the channel-info request has already gone out; the same
        // instance is passed for both listener kinds because the class implements both interfaces.
        ResultManager.getIstance().setWXResultListener(this);
        ResultManager.getIstance().setDeprecatedWXResultListener(this);

    }


    @Override
    public void pay58ResultCallback(PayResult result) {

    }

    @Override
    public void pay58ResultCallback(com.telnetor.sdk.base.common.PayResult result) {

    }


    private void getChannelInfo() {
        mRequestData.getChannelInfo(mOrder);
    }



    private void contractOrder() {
        mRequestData.contractOrder(mOrder);
    }

    private void contractRecharge() {
        mRequestData.contractRecharge(mOrder);
    }


    private void getOrder() {
        // With no payid on the Order, no order query is sent at all.
        if (TextUtils.isEmpty(mOrder.getParameter("payid"))) {
            return;
        }
        mRequestData.getOrder(mOrder);
    }
}

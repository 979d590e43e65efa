/*
 * Declares the contract between the recharge screen's view and its presenter. View gathers the
 * dialogs, data setters and queries the presenter can call on the UI. Presenter lists the actions
 * the screen triggers, from loading recharge, gift and order data to paying, leaving and sending
 * statistics. RechargeActivity builds the presenter from its view and calls setIntent and onResume
 * on it.
 */
package com.telnetor.sdk.logic.recharge;

import android.content.Intent;
import android.os.Bundle;

import com.telnetor.sdk.core.model.AccountInfoModel;
import com.telnetor.sdk.core.model.GiftInfoModel;
import com.telnetor.sdk.core.model.OrderModel;
import com.telnetor.sdk.logic.base.BasePresenter;
import com.telnetor.sdk.logic.base.BaseView;
import com.telnetor.sdk.order.Order;
import com.telnetor.sdk.order.WayToPayModel;
import com.telnetor.sdk.pay.ali.Alipay;
import com.telnetor.sdk.pay.wechat.WeChatPay;
import com.telnetor.sdk.pay.wechat.WeChatSignModel;

public class RechargeContract {

    /**
     * Besides display calls, View also hands inputs back to the presenter: the chosen pay and
     * channel ids, the payment objects and whether the network is available.
     */
    interface View extends BaseView<RechargeContract.Presenter>{

        void showToast(String message);
        void showLoadingView(String message);
        void showCommonDialog(String message, String btn1);
        void showNetErrorDialog();
        void showErrorDialog(String errorMsg);
        void showGiftErrorDialog();
        void setOrderData(Order order);
        void setGiftInfoData(GiftInfoModel giftInfo);
        void setAccountInfoData(AccountInfoModel model);
        void setPaymentWayData(WayToPayModel model);
        void setPaymentWayDialogData(Bundle arguments);
        void setPayResultsViewAvailable(boolean available);
        void setRefreshViewVisible(boolean visible);
        String getPayId();
        String getChannelId();
        Alipay getAliPay();
        /**
         * The payment object is built from the WeChatSignModel passed in.
         */
        WeChatPay getWeChatPay(WeChatSignModel weChatSignModel);
        void paySuccess(OrderModel orderModel, AccountInfoModel accountInfoModel);
        void payFail(String errorMsg);
        void showFailView ();
        void goFailActivity();
        boolean isNetworkAvailable();
        void showOrderRepeatDialog();
    }

    interface Presenter extends BasePresenter{

        /**
         * RechargeActivity calls this once in onCreate, before setContentView.
         */
        void setIntent(Intent intent);
        void getRechargeInfo(Order order);
        void getGiftInfo(boolean type);
        void getOrder();
        void goBack();
        void recharge();
        void setQuitResult();
        void setFailResult();
        void sendStatisData(String type, String value);
        void setOrderMoney(String orderMoney);
        /**
         * RechargeActivity calls this from its own onResume, either directly or through a message
         * delayed by one second.
         */
        void onResume();
    }
}

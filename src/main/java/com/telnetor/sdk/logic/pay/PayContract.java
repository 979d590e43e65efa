/*
 * Defines the two sides of the payment page's model-view-presenter split. View lists what the
 * presenter may ask the page to show, hide, close or supply. Presenter lists the requests and
 * lifecycle steps the page may trigger.
 */
package com.telnetor.sdk.logic.pay;

import android.content.Intent;
import android.os.Bundle;

import com.telnetor.sdk.core.model.GetInfoModel;
import com.telnetor.sdk.core.model.OrderModel;
import com.telnetor.sdk.core.model.TransferInfoModel;
import com.telnetor.sdk.logic.base.BasePresenter;
import com.telnetor.sdk.logic.base.BaseView;
import com.telnetor.sdk.order.AgentModel;
import com.telnetor.sdk.order.Order;
import com.telnetor.sdk.order.OrderDetailModel;
import com.telnetor.sdk.order.WayToPayModel;
import com.telnetor.sdk.pay.ali.Alipay;
import com.telnetor.sdk.pay.wechat.WeChatPay;
import com.telnetor.sdk.pay.wechat.WeChatSignModel;

import java.util.List;

/**
 * Contract between the payment page and its presenter. Both interfaces are package-private, so
 * their implementations live in com.telnetor.sdk.logic.pay.
 */
public class PayContract {

    /**
     * Besides display calls, the page also supplies values the presenter reads, such as the
     * channel and pay ids, the balance-pay flag and the Alipay and WeChatPay objects.
     */
    interface View extends BaseView<Presenter> {
        void showNetErrorDialog();

        void dismissNetError();

        void setOrderDetailVisible(boolean show, List<OrderDetailModel> data);

        void setPayCountDownVisible(boolean show, long time);

        void setAccountInfoVisible(boolean show);

        void showToast(String toast);

        void finish();

        void showLoadingView(String message);

        void showCommonDialog(String statusForTitle, String message);

        void showErrorDialog(String error);

        void setRefreshViewVisible(boolean show);

        void paySuccess(OrderModel order);

        void showAgentsDialog(AgentModel model);

        void payFail(String msg);

        void showOrderRepeatDialog();

        void setOrderData(Order order);

        void setOrderInfoData(GetInfoModel model);

        String getChannelId();

        String getPayId();

        boolean getBalancePayEnable();

        void setPaymentWayData(WayToPayModel model);

        void setTrasnAccountInfo(TransferInfoModel model);

        /**
         * Same signature as Context.getString, so the presenter can resolve string resources
         * through the view.
         */
        String getString(int res);

        Alipay getAliPay();

        WeChatPay getWeChatPay(WeChatSignModel model);

        void dismissLoadingView();

        void setPaymentWayDialogData(Bundle data);

        void setPayResultsViewAvailable(boolean PayResultsViewAvailable);

        boolean isNetworkAvailable();
    }

    /**
     * Covers the network steps (getInfo, getTransferAccount, createPay, getOrder), page lifecycle
     * and back navigation, setting fail and quit results, and user-action logging.
     */
    interface Presenter extends BasePresenter {
        void getInfo(Order order);

        void getTransferAccount();

        void createPay();

        void getOrder();

        void onResume();

        void goBack();

        void setFailResult();

        void setQuitResult();

        /**
         * Hands an Intent from the page to the presenter.
         */
        void setIntent(Intent data);

        void sendStatusData(String eventType, String buttonType, boolean isFirst);
    }
}

/*
 * Pairs the contract-signing screen's view and presenter interfaces; both are package-private, so
 * only classes in this package can implement or use them. The view offers dialogs, strings,
 * context, finishing and a WeChatPay factory, while the presenter offers the signing requests,
 * order queries and lifecycle hooks.
 */
package com.telnetor.sdk.logic.contract;

import android.content.Context;

import com.telnetor.sdk.logic.base.BasePresenter;
import com.telnetor.sdk.logic.base.BaseView;
import com.telnetor.sdk.pay.wechat.WeChatPay;
import com.telnetor.sdk.pay.wechat.WeChatSignModel;

public class ContractContract {
    interface View extends BaseView<Presenter> {

        void showToast(String string);

        void showLoading(String string);

        void dismissLoading();

        String getString(int ids);

        Context getContext();

        void finish();

        void showCommonDialog(String string, String ok);

        void onResume();

        void onDestroy();

        WeChatPay getWeChatPay(WeChatSignModel mWeChatSignModel);
    }

    interface Presenter extends BasePresenter {

        void getChannelInfo();

        void contractOrder();

        void contractRecharge();

        void getOrder();

        void goBack();

        void getEntrustInfo();

        void queryEntrust();

        void onResume();

        void onDestroy();

        void setFailResult();
    }
}

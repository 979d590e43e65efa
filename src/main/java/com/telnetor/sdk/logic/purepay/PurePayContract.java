/*
 * Declares the two halves of the payment screen. The View lets the presenter show loading, toasts
 * and dialogs, read strings, close the screen and obtain WeChat and Alipay clients. The Presenter
 * exposes ending the flow, presetting a failure result and lifecycle hooks.
 */
package com.telnetor.sdk.logic.purepay;

import com.telnetor.sdk.logic.base.BasePresenter;
import com.telnetor.sdk.logic.base.BaseView;
import com.telnetor.sdk.pay.ali.Alipay;
import com.telnetor.sdk.pay.wechat.WeChatPay;
import com.telnetor.sdk.pay.wechat.WeChatSignModel;

public interface PurePayContract {

    interface View extends BaseView<Presenter> {
        void showLoading(String msg);

        void dismissLoading();

        String getString(int resId);

        void showToast(String msg);

        void finish();

        WeChatPay getWeChatPay(WeChatSignModel orderInfo);

        Alipay getAliPay();

        /**
         * In PurePayView, s is the message text and s1 the confirm button label.
         */
        void showCommonDialog(String s, String s1);
    }

    interface Presenter extends BasePresenter {
        void goBack();

        void setFailResult();

        void onResume();

        void onDestroy();
    }
}

/*
 * Declares the view and presenter interfaces for the success screen. The view receives order and
 * account data to display, and the presenter takes the launching intent and sends statistics
 * events.
 */
package com.telnetor.sdk.logic.success;

import android.content.Intent;

import com.telnetor.sdk.core.model.AccountInfoModel;
import com.telnetor.sdk.core.model.OrderModel;
import com.telnetor.sdk.logic.base.BasePresenter;
import com.telnetor.sdk.logic.base.BaseView;

public class SuccessContract {

    interface View extends BaseView<Presenter> {

        void setData(OrderModel model , String type);

        void setAccountInfo(AccountInfoModel model);
    }

    interface Presenter extends BasePresenter {

        void setIntent(Intent intent);

        void finish();

        void sendStatisData(String click,String button);

    }
}

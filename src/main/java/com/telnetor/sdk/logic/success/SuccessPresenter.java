/*
 * Reads the serialized order model, type string, Order and account info from the launching intent
 * and pushes them into SuccessView. It keeps the Order so that every later statistics call can
 * include it. sendStatisData builds a payload with AnalysisConfig and sends it through
 * PaySDKNetCenter with a callback whose handlers are empty, so responses and failures are ignored.
 * start and finish do nothing.
 */
package com.telnetor.sdk.logic.success;

import android.content.Intent;

import com.telnetor.sdk.common.AnalysisConfig;
import com.telnetor.sdk.core.base.PaySDKNetCenter;
import com.telnetor.sdk.core.model.AccountInfoModel;
import com.telnetor.sdk.core.model.OrderModel;
import com.telnetor.sdk.net.ParamsArrayList;
import com.telnetor.sdk.net.callback.IRequestUICallBack;
import com.telnetor.sdk.order.Order;

import java.util.HashMap;

public class SuccessPresenter implements SuccessContract.Presenter {
    private String mTAG = SuccessPresenter.class.getSimpleName();

    private SuccessView mView;
    private Order mPayOrder;

    public SuccessPresenter(SuccessView view) {
        mView = view;
        // Registers itself back on the view so the view's click handlers can send statistics
        // through this presenter.
        view.setPresenter(this);
    }

    @Override
    public void start() {

    }

    @Override
    public void setIntent(Intent intent) {

        OrderModel successModel = (OrderModel) intent.getSerializableExtra("success_info");
        String type = intent.getStringExtra("type");
        // sendStatisData reads this field without a null check, so the intent must carry an
        // "order" extra before any statistics call.
        mPayOrder = (Order) intent.getSerializableExtra("order");
        AccountInfoModel accountInfo
                = (AccountInfoModel) intent.getSerializableExtra("account_info");
        mView.setData(successModel, type);

        // Account info is optional; without it the unit, title and balance labels keep whatever
        // the layout shows.
        if (accountInfo != null) {
            mView.setAccountInfo(accountInfo);
        }
    }

    @Override
    public void finish() {

    }

    private IRequestUICallBack mCallBack = new IRequestUICallBack() {
        @Override
        public void onUIThreadSuccess(final String requestID, final Object response,
                HashMap ext) {

        }

        @Override
        public void onUIThreadFail(final String requestID, final String errCode,
                final String errMsg, final HashMap ext) {

        }

    };

    @Override
    public void sendStatisData(String pageType, String clickType) {

        ParamsArrayList bodyParams = new ParamsArrayList();

        // The page type and click type from the caller are passed with the stored order and that
        // order's "accountpay" parameter.
        bodyParams.addString("sendData",
                AnalysisConfig.getStatisData(mPayOrder,
                        "5",
                        pageType, clickType,
                        mPayOrder.getParameter("accountpay")));
        PaySDKNetCenter.getInstance().sendStatusData("sendStatisData", mTAG, bodyParams,
                mCallBack);
    }


}

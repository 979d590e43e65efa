/*
 * Implements the contract-signing view on a FragmentActivity, reusing MBaseView for the loading
 * dialog. It adds one common dialog whose button ends the flow through the presenter. Lifecycle
 * calls are forwarded to the presenter, and teardown closes every dialog held here.
 */
package com.telnetor.sdk.logic.contract;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.telnetor.sdk.logic.base.MBaseView;
import com.telnetor.sdk.pay.wechat.WeChatPay;
import com.telnetor.sdk.pay.wechat.WeChatSignModel;
import com.telnetor.sdk.utils.DisplayUtils;
import com.telnetor.sdk.widget.dialog.CommonDialog;

public class ContractView extends MBaseView implements ContractContract.View {

    private ContractContract.Presenter mPresenter;
    private FragmentActivity mActivity;

    private CommonDialog mCommonDialog;

    public ContractView(Activity activity, View view) {
        // The activity must be a FragmentActivity or this cast throws; the view argument is not
        // stored.
        mActivity = (FragmentActivity) activity;
    }

    @Override
    public void setPresenter(ContractContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showToast(String string) {
        Toast.makeText(mActivity, string, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLoading(String string) {
        if (mActivity != null) {
            showLoadingDialog(mActivity, string);
        }
    }

    @Override
    public void dismissLoading() {
        dismissLoadingDialog();
    }


    @Override
    public Context getContext() {
        return mActivity;
    }

    @Override
    public void showCommonDialog(String message, String enter) {
        // A visible dialog is left as it is and the new message is dropped; a hidden one is
        // discarded and rebuilt.
        if (mCommonDialog != null) {
            if (mCommonDialog.isShowing()) {
                return;
            }
            mCommonDialog.dismiss();
            mCommonDialog = null;
        }
        mCommonDialog = new CommonDialog.Builder(mActivity)
                .setMessage(message)
                .setEnterButton(enter)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCommonDialog != null) {
                            mCommonDialog.dismiss();
                            mCommonDialog = null;
                            // Sets a fail result first, so goBack reports failure before the
                            // activity finishes.
                            mPresenter.setFailResult();
                            mPresenter.goBack();
                        }
                    }
                })
                .create();
        mCommonDialog.show();
        // Width is set after show to 70% of the screen width, truncated; for example, 1080 px
        // gives 756 px.
        WindowManager.LayoutParams lp = mCommonDialog.getWindow().getAttributes();
        lp.width = (int) (DisplayUtils.getScreenWidth(mActivity) * 0.7);
        mCommonDialog.getWindow().setAttributes(lp);

    }

    @Override
    public void onResume() {
        if (mPresenter != null) {
            mPresenter.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // The presenter is marked destroyed first, so network callbacks arriving during teardown
        // are ignored.
        if (mPresenter != null) {
            mPresenter.onDestroy();
        }
        if (mCommonDialog != null) {
            mCommonDialog.dismiss();
            mCommonDialog = null;
        }
        dismissLoadingDialog();
    }

    @Override
    public void finish() {
        mActivity.finish();
    }

    @Override
    public String getString(int ids) {
        return mActivity.getString(ids);
    }

    @Override
    public WeChatPay getWeChatPay(WeChatSignModel mWeChatSignModel) {
        // Builds a new WeChatPay on each call, bound to this activity.
        return new WeChatPay(mActivity, mWeChatSignModel);
    }
}

/*
 * Android-facing side of the payment screen. It sends strings, toasts and the loading dialog to
 * the hosting PurePayActivity and builds the WeChat and Alipay clients for the presenter. It also
 * shows a single confirm dialog whose button ends the payment as failed. The presenter registers
 * itself through setPresenter, and onDestroy, called by the activity, marks the presenter
 * destroyed and dismisses open dialogs.
 */
package com.telnetor.sdk.logic.purepay;

import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.telnetor.sdk.logic.base.MBaseView;
import com.telnetor.sdk.pay.ali.Alipay;
import com.telnetor.sdk.pay.wechat.WeChatPay;
import com.telnetor.sdk.pay.wechat.WeChatSignModel;
import com.telnetor.sdk.utils.DisplayUtils;
import com.telnetor.sdk.widget.dialog.CommonDialog;

public class PurePayView extends MBaseView implements PurePayContract.View{

    private PurePayActivity mActivity;
    private PurePayContract.Presenter mPresenter;
    private CommonDialog mCommonDialog;

    public PurePayView(PurePayActivity activity) {
        mActivity = activity;
    }

    @Override
    public void setPresenter(PurePayContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void dismissLoading() {
        dismissLoadingDialog();
    }

    @Override
    public String getString(int id) {
        return mActivity.getString(id);
    }

    @Override
    public void showLoading(String msg) {
        if(mActivity!=null){
            showLoadingDialog(mActivity,msg);
        }
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(mActivity,msg,Toast.LENGTH_SHORT).show();
    }

    @Override
    public WeChatPay getWeChatPay(WeChatSignModel orderInfo) {
        return new WeChatPay(mActivity,orderInfo);
    }

    @Override
    public Alipay getAliPay() {
        return new Alipay(mActivity,0);
    }

    @Override
    public void showCommonDialog(String text, String confirmText) {
        // A dialog already showing is kept and the new text is dropped, so only one shows at a
        // time; a hidden one is discarded and rebuilt.
        if(mCommonDialog!=null){
            if(mCommonDialog.isShowing()){
                return;
            }else{
                mCommonDialog.dismiss();
                mCommonDialog = null;
            }
        }

        mCommonDialog = new CommonDialog.Builder(mActivity)
                .setMessage(text)
                .setEnterButton(confirmText)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCommonDialog != null) {
                            mCommonDialog.dismiss();
                            mCommonDialog = null;
                            // Confirming stores a failure result before goBack reports it and
                            // closes the activity.
                            mPresenter.setFailResult();
                            mPresenter.goBack();
                        }
                    }
                }).create();
        mCommonDialog.show();
        WindowManager.LayoutParams params = mCommonDialog.getWindow().getAttributes();
        // Width is 70 percent of the screen; a 1080 px wide screen gives 756 px. The attributes
        // are read and set after show().
        params.width = (int) (DisplayUtils.getScreenWidth(mActivity) * 0.7);
        mCommonDialog.getWindow().setAttributes(params);
    }

    @Override
    public void finish() {
        mActivity.finish();
    }

    public void onDestroy(){
        if(mPresenter!=null){
            // Marks the presenter destroyed, so replies that arrive after this are ignored.
            mPresenter.onDestroy();
        }
        if(mCommonDialog!=null){
            mCommonDialog.dismiss();
            mCommonDialog = null;
        }
        dismissLoadingDialog();
    }
}

/*
 * Serves as the shared base for the SDK's payment screens. onCreate registers the screen as the
 * payment result listener, stores the application context and builds the network configuration
 * string. The lifecycle callbacks record times that onResume logs. Each of four fields holds at
 * most one simple, failure, success or loading dialog, and onDestroy calls their dismiss helpers
 * to close them all. Click, check, result, back and statistics hooks are empty, and getStatisData
 * packs order, device and event details into an encoded JSON string.
 */
package com.telnetor.sdk.logic.base;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.telnetor.sdk.R;
import com.telnetor.sdk.api.ResultManager;
import com.telnetor.sdk.base.api.Pay58ResultCallback;
import com.telnetor.sdk.base.common.PayResult;
import com.telnetor.sdk.core.base.NetConfig;
import com.telnetor.sdk.order.Order;
import com.telnetor.sdk.utils.Arith;
import com.telnetor.sdk.utils.Base64;
import com.telnetor.sdk.utils.CodeUtils;
import com.telnetor.sdk.utils.Des3;
import com.telnetor.sdk.utils.DisplayUtils;
import com.telnetor.sdk.utils.LogUtils;
import com.telnetor.sdk.utils.SDKApp;
import com.telnetor.sdk.utils.Utils;
import com.telnetor.sdk.widget.dialog.LoadingDialog;
import com.telnetor.sdk.widget.dialog.SimpleDialog;

public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, Pay58ResultCallback {
    // 支付页面统计类型
    protected static final int TYPE = 89;
    /**
     * Set in onPause, onStop, onResume and onRestart; each stays 0 until its callback first runs,
     * so the differences logged in onResume mean something only after a full pause, stop and
     * restart.
     */
    protected long pauseTime = 0;
    protected long stopTime = 0;
    protected long resumeTime = 0;
    protected long restartTime = 0;
    protected String TAG;
    /**
     * Read by getStatisData through getPageType; while it is null the pageType sent is an empty
     * string.
     */
    protected String pageID;
    /**
     * Each dialog field is null when no dialog of that kind exists; the dismiss helpers reset it
     * so the next show builds a new one.
     */
    private SimpleDialog mFailDialog = null;
    private SimpleDialog mSimpleDialog = null;
    private SimpleDialog mSuccessDialog = null;
    private LoadingDialog mLoadingDialog = null;

    protected boolean isDestory = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //注册支付结果回调
        ResultManager.getIstance().setWXResultListener(this);
        SDKApp.setApp(getApplicationContext());
        initVector();

        LogUtils.d("tag", "------onCreate-----");
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumeTime = System.currentTimeMillis();
        LogUtils.d("tag", "------onResume-----");
        LogUtils.d("tag", "pauseTime   " + pauseTime);
        LogUtils.d("tag", "stopTime    " + stopTime);
        // With pause at 1000 ms, stop at 1500 and restart at 4000, the next resume logs 500 for
        // stop minus pause and 2500 for restart minus stop; the last line measures from the pause
        // to now.
        LogUtils.d("tag", "time        " + (stopTime - pauseTime));
        LogUtils.d("tag", "restartTime " + restartTime);
        LogUtils.d("tag", "time        " + (restartTime - stopTime));
        LogUtils.d("tag", "resumeTime  " + System.currentTimeMillis());
        LogUtils.d("tag", "time        " + (System.currentTimeMillis() - pauseTime));
    }

    @Override
    protected void onDestroy() {
        // Every dialog is closed before the activity is destroyed, so none stays attached to its
        // window.
        dismissPaySuccessDialog();
        dismissLoadingDialog();
        dismissPayFailDialog();
        dismissSimpleDialog();
        super.onDestroy();
        LogUtils.d("tag", "------onDestroy-----");
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.d("tag", "------onStart-----");
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseTime = System.currentTimeMillis();
        LogUtils.d("tag", "------onPause-----");
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTime = System.currentTimeMillis();
        LogUtils.d("tag", "------onStop-----");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        restartTime = System.currentTimeMillis();
        LogUtils.d("tag", "------onRestart-----");
    }

    /******************************************************************************************************/
    /***********************************************View******************************************************/
    /******************************************************************************************************/

    protected void showSimpleDialog(Context context, String msg) {
        // A dialog that is still showing is kept and the new message is dropped; a closed leftover
        // is discarded so a fresh one is built with msg.
        if (mSimpleDialog != null) {
            if (mSimpleDialog.isShowing()) {
                return;
            } else {
                mSimpleDialog.dismiss();
                mSimpleDialog = null;
            }
        }

        mSimpleDialog = new SimpleDialog.Builder(context).setMessage(msg).setEnterButton(R.string.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissSimpleDialog();
                // Confirming sends the "failConfirm" statistics event, while cancelling only
                // dismisses and sends nothing.
                sendStatisData("2", "failConfirm");
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                dismissSimpleDialog();
            }
        }).create();

        mSimpleDialog.show();

        WindowManager.LayoutParams params = mSimpleDialog.getWindow().getAttributes();
        // The width is 69 percent of the screen, truncated to an int: 1080 px gives 745. It is set
        // on the window after show().
        params.width = (int) (DisplayUtils.getScreenWidth(this) * 0.69);

        mSimpleDialog.getWindow().setAttributes(params);
    }

    protected void dismissSimpleDialog() {
        if (mSimpleDialog != null) {
            mSimpleDialog.dismiss();
            mSimpleDialog = null;
        }
    }

    /**
     * 显示 失败框
     */
    protected void showPayFailDialog(Context context, String msg) {
        // Follows the same reuse rule as the simple dialog, so a failure dialog already on screen
        // keeps its message.
        if (mFailDialog != null) {
            if (mFailDialog.isShowing()) {
                return;
            } else {
                mFailDialog.dismiss();
                mFailDialog = null;
            }
        }

        mFailDialog = new SimpleDialog.Builder(context).setMessage(msg).setEnterButton(R.string.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissPayFailDialog();
                sendStatisData("2", "failConfirm");
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                dismissPayFailDialog();
            }
        }).create();

        mFailDialog.show();

        WindowManager.LayoutParams params = mFailDialog.getWindow().getAttributes();
        params.width = (int) (DisplayUtils.getScreenWidth(this) * 0.69);

        mFailDialog.getWindow().setAttributes(params);
    }

    private void dismissPayFailDialog() {
        if (mFailDialog != null) {
            mFailDialog.dismiss();
            mFailDialog = null;
        }
    }

    /**
     * 显示 成功框
     */
    protected void showPaySuccessDialog(Context context, String msg) {
        if (mSuccessDialog != null) {
            if (mSuccessDialog.isShowing()) {
                return;
            } else {
                mSuccessDialog.dismiss();
                mSuccessDialog = null;
            }
        }

        // Confirming and cancelling the success dialog both send "sucConfirm", close it and then
        // call goBack, so either way out ends the same way.
        mSuccessDialog = new SimpleDialog.Builder(context).setMessage(msg).setEnterButton(R.string.ok).setIcon(R.drawable.pay58sdk_icon_coin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 支付成功
                sendStatisData("2", "sucConfirm");
                dismissPaySuccessDialog();

                goBack();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // 支付成功
                sendStatisData("2", "sucConfirm");
                dismissPaySuccessDialog();

                goBack();
            }
        }).create();

        mSuccessDialog.show();

        WindowManager.LayoutParams params = mSuccessDialog.getWindow().getAttributes();
        params.width = (int) (DisplayUtils.getScreenWidth(this) * 0.69);

        mSuccessDialog.getWindow().setAttributes(params);
    }

    protected void dismissPaySuccessDialog() {
        if (mSuccessDialog != null) {
            mSuccessDialog.dismiss();
            mSuccessDialog = null;
        }
    }

    protected void showLoadingDialog(String loadMsg) {

        // Unlike the other dialogs, any existing loading dialog is always replaced, so the newest
        // message is shown.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }

        mLoadingDialog = new LoadingDialog.Builder(this).setMessage(loadMsg).create();
        mLoadingDialog.show();
    }

    protected void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }


    /**
     * Empty here; the dialog handlers call sendStatisData and goBack, so those calls do nothing
     * unless a subclass overrides them.
     */
    public void sendStatisData(String module,String button) {

    }

    /**
     * Empty handler for the result callback that onCreate registers; a screen sees payment results
     * only if it overrides this.
     */
    @Override
    public void pay58ResultCallback(PayResult payResult) {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }

    @Override
    public void onClick(View v) {

    }

    public void goBack() {

    }

    protected void initVector() {
        // Concatenates several decoded and resource-derived parts, the pay center host, a
        // dimension resource in pixels truncated to int and TYPE into the static NetConfig.CONFIG,
        // so each instance's onCreate rewrites the shared value.
        NetConfig.CONFIG = Base64.decode(Base64.DEF)
                + CodeUtils.getData(getResources().getString(R.string.order_data))
                + "paycenter.example"
                + Arith.displacement("", "") + (int) getResources().getDimension(R.dimen.sdk_custom_height)
                // 统计数据页面类型    89
                + TYPE
                + Arith.getType(225
                );
    }

    /**
     * Expects a non-null order, reads each order value with getParameter, and returns the JSON
     * encoded with Des3.
     */
    protected String getStatisData(Order mOrder,String module,String button,String resultDes) {
        JSONObject mJSONObject = new JSONObject();
        mJSONObject.put("userId", mOrder.getParameter("buyAccountId"));
        mJSONObject.put("", mOrder.getParameter("merid"));
        mJSONObject.put("accountType", mOrder.getParameter("accountType"));
        mJSONObject.put("platFrom", "app");
        mJSONObject.put("pageType", getPageType(pageID));
        mJSONObject.put("phoneId", Utils.getPhoneSign());
        mJSONObject.put("sdkVersion", "3.4.201");
        mJSONObject.put("systemType", "1");
        mJSONObject.put("appPackageName", Utils.getPackageName());
        mJSONObject.put("appVersionName", Utils.getVersionName());
        mJSONObject.put("appVersionCode", Utils.getVersionCode());
        // Brand and model are joined with no separator, and spaces become underscores: brand "AB"
        // and model "C 1" give "ABC_1". An empty result becomes "unknown".
        String phoneType = Utils.getDeviceBrand() + Utils.getSystemModel();
        if (!TextUtils.isEmpty(phoneType)) {
            phoneType = phoneType.replace(" ", "_");
        } else {
            phoneType = "unknown";
        }
        mJSONObject.put("phoneType", phoneType);
        mJSONObject.put("systemVersion", Utils.getSystemVersion());
        mJSONObject.put("accountPay", mOrder.getParameter("accountpay"));
        mJSONObject.put("channelId", mOrder.getParameter("channelId"));

        // The caller fills the event fields; the dialogs use module "2" with button "failConfirm"
        // or "sucConfirm".
        mJSONObject.put("eventType", module);
        mJSONObject.put("buttonType", button);
        mJSONObject.put("buttonValue", resultDes);
        return Des3.encode(mJSONObject.toString());
    }

    /**
     * Maps the four known page ids to their page type codes; any other id, including null, gives
     * an empty string.
     */
    private String getPageType(String pageID) {

        if (TextUtils.equals(pageID, "58Pay_Page_Recharge")) {
            return "11";
        } else if (TextUtils.equals(pageID, "58Pay_Page_Recharge_30")) {
            return "14";
        } else if (TextUtils.equals(pageID, "58Pay_Page_Payment")) {
            return "2";
        } else if (TextUtils.equals(pageID, "58Pay_Page_Payment_30")) {
            return "15";
        } else {
            return "";
        }
    }
}

/*
 * Shows a waiting screen after a payment that was not confirmed, polls the server for the order's
 * final status for up to 30 seconds, and reports the outcome. setData sends the first query
 * through RechargeData, and its replies arrive in mCallBack. A CountDownTimer ticks each second
 * and shows the seconds left. It allows a new query every 5 seconds, but only after the previous
 * reply came back unsuccessful, so at most one query is pending. A "success" status leads to
 * paySuccess; a timeout or the button leads to showFail, after which the button returns an
 * in-progress result and closes the page.
 */
package com.telnetor.sdk.logic.fail;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnetor.sdk.R;
import com.telnetor.sdk.api.ResultManager;
import com.telnetor.sdk.base.common.PayResult;
import com.telnetor.sdk.core.model.AccountInfoModel;
import com.telnetor.sdk.core.model.OrderModel;
import com.telnetor.sdk.logic.base.BaseActivity;
import com.telnetor.sdk.logic.recharge.RechargeData;
import com.telnetor.sdk.logic.success.SuccessActivity;
import com.telnetor.sdk.net.callback.IRequestUICallBack;
import com.telnetor.sdk.order.Order;
import com.telnetor.sdk.utils.SDKApp;

import java.util.HashMap;

/**
 * @describe 支付失败提示页面
 */
public class FailActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = FailActivity.class.getSimpleName();
    private PayResult mPayResult;
    private String mBalanceType;
    private Order mPayOrder;
    private TextView mTitle;
    private ImageView mFailIcon;
    private ProgressBar mProgressBar;
    private TextView mFailTitle;
    private TextView mFailContent;
    private Button mFinish;
    /**
     * Read from the intent; in paySuccess, true opens SuccessActivity and false reports the result
     * straight to ResultManager.
     */
    private boolean isPayResultsViewAvailable;
    private RechargeData mRechargeData;

    // 当前状态
    private int mState;
    // 支付结果查询状态
    private static int STATE_IN_PROGRESS = 0;
    // 支付结果查询失败状态
    private static int STATE_IN_FAIL = 1;
    /**
     * Retry interval in seconds. A query may be resent on ticks whose remaining whole seconds are
     * a multiple of this, e.g. 25, 20, 15.
     */
    private int time = 5;
    /**
     * Set when a 5-second boundary has passed. Together with isRequestFail it gates a resend:
     * whichever comes second, the tick or the unsuccessful reply, sends the query and clears both
     * flags.
     */
    private boolean isTime;
    private boolean isRequestFail;
    private CountDownTimer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay58sdk_fail_layout);
        initView();
        setData(getIntent());
        // Runs 30 s in total and ticks each second; onFinish switches the page to the failure
        // state.
        mTimer = new CountDownTimer(1000 * 30, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Once 5 s have passed (25000 ms or less remaining), the button becomes usable.
                if (millisUntilFinished <= 1000 * 25) {
                    mFinish.setBackgroundResource(R.drawable.pay58sdk_pay_button);
                    mFinish.setEnabled(true);
                }
                // Integer division shows whole seconds, e.g. 17400 ms gives "17s".
                mFailContent.setText(millisUntilFinished / 1000 + "s");
                //请求
                if ((millisUntilFinished / 1000) % time == 0) {
                    isTime = true;
                    if (isTime && isRequestFail) {
                        getOrder(mPayOrder);
                        isTime = false;
                        isRequestFail = false;
                    }
                }
            }

            @Override
            public void onFinish() {
                showFail();
            }
        };
        mTimer.start();
    }

    private void initView() {
        mTitle = (TextView) findViewById(R.id.pay58sdk_fail_title);
        mProgressBar = (ProgressBar) findViewById(R.id.pay58sdk_fail_progress_bar);
        mFailIcon = (ImageView) findViewById(R.id.pay58sdk_fail_result_icon);
        mFailTitle = (TextView) findViewById(R.id.pay58sdk_fail_result_title);
        mFailContent = (TextView) findViewById(R.id.pay58sdk_fail_result_content);
        mFinish = (Button) findViewById(R.id.pay58sdk_fail_finish);
        mFinish.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pay58sdk_fail_finish) {
            // mState starts at 0, which equals STATE_IN_PROGRESS. A first press during polling
            // stops the timer and shows the failure state instead of leaving. A second press, now
            // in the failure state, reports result code 1 and closes the page.
            if (mState == STATE_IN_PROGRESS) {
                mTimer.cancel();
                showFail();
            } else {
                PayResult result = getInProgressResult();
                ResultManager.getIstance().resultCallback(result);
                finish();
            }
        }
    }

    /**
     * 设置数据
     */
    private void setData(Intent intent) {
        String title = intent.getStringExtra("title");
        mBalanceType = intent.getStringExtra("balanceType");
        mPayOrder = (Order) intent.getSerializableExtra("order");
        isPayResultsViewAvailable = intent.getBooleanExtra("payResultsViewAvailable", false);
        mTitle.setText(title);
        mProgressBar.setVisibility(View.VISIBLE);
        mFailIcon.setVisibility(View.GONE);
        mFailTitle.setText("支付结果查询中…");
        // 直接查询结果
        mRechargeData = new RechargeData(TAG, mBalanceType, mCallBack);
        getOrder(mPayOrder);
    }

    /**
     * 显示失败
     */
    private void showFail() {
        // Clearing both flags after the timer has stopped means a later unsuccessful reply cannot
        // trigger another query, because no tick will set isTime again.
        isTime = false;
        isRequestFail = false;
        mState = STATE_IN_FAIL;
        mProgressBar.setVisibility(View.GONE);
        mFailIcon.setVisibility(View.VISIBLE);
        mFailTitle.setText("支付结果查询失败");
        mFailContent.setText(R.string.pay_result_query_fail_content);
        mFinish.setText("完成");
    }

    /***
     * 获取订单信息
     */
    private void getOrder(Order mOrder) {
        String payId = mOrder.getParameter("payid");
        // Without a pay id no request is made, so the callback never sets isRequestFail and the
        // timer runs out to the failure state.
        if (TextUtils.isEmpty(payId)) {
            return;
        }
        mRechargeData.getOrder(mOrder, "");
    }

    /***
     * 支付成功
     *
     * @param model
     * @param accountInfo
     */
    private void paySuccess(OrderModel model, AccountInfoModel accountInfo) {
        // Stopping the timer first keeps onFinish from later replacing the page with the failure
        // state.
        mTimer.cancel();
        if (isPayResultsViewAvailable) {
            Intent intent = new Intent(this, SuccessActivity.class);
            intent.putExtra("success_info", model);
            intent.putExtra("order", mPayOrder);
            intent.putExtra("account_info", accountInfo);
            intent.putExtra("type", "recharge");
            startActivity(intent);
        } else {
            PayResult result = getSuccessResult();
            ResultManager.getIstance().resultCallback(result);
            SDKApp.release();
        }
        finish();
    }

    /**
     * Result codes used by this page: -1 failure, 1 in progress (button press after failure), 0
     * success (paySuccess).
     */
    private PayResult getFailResult() {
        PayResult result = new PayResult();
        result.result = -1;
        result.message = getString(R.string.dialog_pay_fail);
        return result;
    }

    private PayResult getInProgressResult() {
        PayResult result = new PayResult();
        result.result = 1;
        result.message = getString(R.string.dialog_pay_order_in_progress);
        return result;
    }

    private PayResult getSuccessResult() {
        PayResult result = new PayResult();
        result.result = 0;
        result.message = getString(R.string.dialog_pay_success);
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key leaves the button and a successful reply as the only ways off
        // this page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private IRequestUICallBack mCallBack = new IRequestUICallBack() {

        @Override
        public void onUIThreadSuccess(String requestID, Object result, HashMap extra) {
            // Only successful replies to "getorder" are handled here. The status "success" is the
            // sole success signal; a null model or any other status counts as an unsuccessful
            // reply.
            if (TextUtils.equals("getorder", requestID)) {
                OrderModel mFailResult = (OrderModel) result;
                AccountInfoModel accountInfo = null;
                if (extra != null) {
                    accountInfo = (AccountInfoModel) extra.get("accountInfo");
                }
                if (mFailResult != null) {
                    if (TextUtils.equals(mFailResult.status, "success")) {
                        mPayResult = getSuccessResult();
                        paySuccess(mFailResult, accountInfo);
                    } else {
                        isRequestFail = true;
                        if (isTime && isRequestFail) {
                            getOrder(mPayOrder);
                            isTime = false;
                            isRequestFail = false;
                        }
                    }
                } else {
                    isRequestFail = true;
                    if (isTime && isRequestFail) {
                        getOrder(mPayOrder);
                        isTime = false;
                        isRequestFail = false;
                    }
                }
            }
        }

        @Override
        public void onUIThreadFail(String requestID, String errorCode, String errorMsg, HashMap extra) {
            // Failures are handled whatever the request id and feed the same resend handshake as
            // an unsuccessful status.
            isRequestFail = true;
            if (isTime && isRequestFail) {
                getOrder(mPayOrder);
                isTime = false;
                isRequestFail = false;
            }
        }
    };
}

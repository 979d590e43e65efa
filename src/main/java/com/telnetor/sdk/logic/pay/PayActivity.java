/*
 * Hosts the checkout screen: onCreate inflates the layout and wires PayView to a PayPresenter fed
 * with the launching intent. The activity then passes back presses and resumes on to them. On
 * resume it triggers an order query either at once or one second later through a Handler, choosing
 * by the inherited pause, stop and restart times.
 */
package com.telnetor.sdk.logic.pay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;

import com.telnetor.sdk.R;
import com.telnetor.sdk.logic.base.BaseActivity;

/**
 * 支付进入的启动页（收银台）
 */
public class PayActivity extends BaseActivity {

    private PayPresenter mPresenter;
    private PayView mView;
    private MyHandler mHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = LayoutInflater.from(this).inflate(R.layout.pay58sdk_payment_layout, null);
        mView = new PayView(this, view);
        mPresenter = new PayPresenter(mView);
        mPresenter.setIntent(getIntent());

        setContentView(view);
        mHandler = new MyHandler();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks first through the quit dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mView.showQuitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mPresenter != null) {
            // Same timing as the recharge page: back from the payment app, the order is queried.
            if (stopTime - pauseTime < 1000) {
                if (restartTime - stopTime > 1000) {
                    mHandler.sendEmptyMessageDelayed(1, 1000);
                }
            } else {
                if (System.currentTimeMillis() - pauseTime > 1000) {
                    mPresenter.onResume();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pauseTime > resumeTime) {
            // Drops a delayed query that is still pending when the screen pauses again.
            mHandler.removeMessages(1);
        }
    }

    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            mPresenter.onResume();
        }
    }
}

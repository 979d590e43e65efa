/*
 * Hosts the recharge screen: onCreate inflates the layout, wraps it in a RechargeView and gives
 * that to a RechargePressenter together with the launching Intent. When the screen returns to the
 * front, timing fields inherited from BaseActivity decide whether the presenter's onResume runs at
 * once, a second later through MyHandler, or not at all.
 */
package com.telnetor.sdk.logic.recharge;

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
 * 充值进入的启动页
 *
 */

public class RechargeActivity extends BaseActivity {

    private RechargePressenter mPressenter;
    private RechargeView mView;
    private MyHandler mHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = LayoutInflater.from(this).inflate(R.layout.pay58sdk_recharge_layout, null);
        mView = new RechargeView(this, view);
        mPressenter = new RechargePressenter(mView);
        mPressenter.setIntent(getIntent());

        setContentView(view);
        mHandler = new MyHandler();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and opens the quit dialog, so the key never closes the screen by
        // itself.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            mView.showQuitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(mPressenter != null) {
            // If stop came within a second of pause and restart came over a second after stop, the
            // refresh is delayed; e.g. pauseTime 0, stopTime 500, restartTime 3000 posts message
            // 1.
            if(stopTime - pauseTime < 1000) {
                if(restartTime - stopTime > 1000) {
                    mHandler.sendEmptyMessageDelayed(1, 1000);
                }
            }else {
                // Otherwise the presenter refreshes only if more than a second has passed since
                // pauseTime.
                if(System.currentTimeMillis() - pauseTime > 1000) {
                    mPressenter.onResume();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops a still pending delayed refresh (what 1), but only when pauseTime is later than
        // resumeTime.
        if(pauseTime > resumeTime) {
            mHandler.removeMessages(1);
        }
    }

    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // msg.what is not checked; any message delivered here triggers the refresh.
            mPressenter.onResume();
        }
    }
}

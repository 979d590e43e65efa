/*
 * Hosts the payment screen. It builds the view and presenter, then hands the launching intent to
 * the presenter, which starts the request chain. On resume it uses timing fields kept by
 * BaseActivity to decide whether the presenter rechecks the order at once, after a one-second
 * delay through MyHandler, or not at all. onPause drops that delayed message.
 */
package com.telnetor.sdk.logic.purepay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.telnetor.sdk.R;
import com.telnetor.sdk.logic.base.BaseActivity;

public class PurePayActivity extends BaseActivity {
    private PurePayPresenter mPresenter;
    private PurePayView mView;
    private MyHandler mHandler;

    /**
     * Every message runs the presenter's onResume, whatever its what value; only message 1 is ever
     * sent.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            mPresenter.onResume();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = LayoutInflater.from(this).inflate(R.layout.pay58sdk_contract_layout, null);
        mView = new PurePayView(this);
        // The presenter constructor registers itself with the view, so setIntent, which
        // immediately starts the getinfo request, has to come after it.
        mPresenter = new PurePayPresenter(mView);

        mPresenter.setIntent(getIntent());
        setContentView(root);
        mHandler = new MyHandler();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the user on this screen until the presenter finishes it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mPresenter != null) {
            // If stop came within a second of pause but restart came over a second after stop, the
            // recheck is posted with a one-second delay. Otherwise it runs at once, but only when
            // more than a second has passed since pauseTime by System.currentTimeMillis.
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
    protected void onDestroy() {
        super.onDestroy();
        if (mView != null) {
            mView.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pauseTime > resumeTime) {
            // Cancels a delayed recheck that is still pending, so it cannot fire after the page
            // has been left.
            mHandler.removeMessages(1);
        }
    }
}

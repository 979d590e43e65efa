/*
 * Shows the payment success screen. onCreate registers the application context with SDKApp,
 * inflates the layout, links a SuccessPresenter to a SuccessView, passes in the launching intent
 * and sends a page statistics event. The back key reports a success PayResult through
 * ResultManager before the activity finishes, and onDestroy releases SDKApp.
 */
package com.telnetor.sdk.logic.success;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.telnetor.sdk.R;
import com.telnetor.sdk.api.ResultManager;
import com.telnetor.sdk.base.common.PayResult;
import com.telnetor.sdk.utils.SDKApp;

public class SuccessActivity extends FragmentActivity {

    private SuccessPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SDKApp.setApp(this.getApplicationContext());

        View root = LayoutInflater.from(this).inflate(R.layout.pay58sdk_success_layout,
                null);
        mPresenter = new SuccessPresenter(new SuccessView(this, root));
        // setIntent must run before sendStatisData on the next lines, because the statistics call
        // reads the order that setIntent stores from the extras.
        mPresenter.setIntent(getIntent());
        setContentView(root);
        mPresenter.sendStatisData("1", "");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back reports result 0 with the success message and returns true, so the default back
        // handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            PayResult result = new PayResult();
            result.result = 0;
            result.message = getString(R.string.dialog_pay_success);
            ResultManager.getIstance().resultCallback(result);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SDKApp.release();
    }
}

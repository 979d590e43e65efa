package com.telnetor.sdk.logic.contract;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;

import com.telnetor.sdk.R;
import com.telnetor.sdk.logic.base.BaseActivity;

/**
 * 签约（微信委托代扣、签约下单、签约充值）的启动页. The intent's "type" picks the flow: 2 entrust
 * signing, 4 contract recharge, anything else a contract order.
 */
public class ContractActivity extends BaseActivity {

    private ContractPresenter mPresenter;
    private ContractView mView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = LayoutInflater.from(this).inflate(R.layout.pay58sdk_contract_layout, null);
        mView = new ContractView(this, root);
        mPresenter = new ContractPresenter(mView);

        mPresenter.setIntent(getIntent());
        setContentView(root);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed: the screen closes through goBack, which reports a result first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from WeChat without its callback: the presenter asks the server.
        mView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mView.onDestroy();
    }
}

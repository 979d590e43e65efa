/*
 * Shows a confirm screen for a login waiting on another device. onCreate builds the layout in
 * code, checks that a user is logged in, then asks QRAuthPresenter to load the request (init) with
 * the scanned param and the current PPU. A good init enables the confirm button, and confirm sends
 * the auth request; a failed init or any auth result ends the page. Every exit, including back,
 * cancel and destruction, goes through finishWith, which hands the outcome to the caller's
 * IQRCallback at most once.
 */
package com.dortefen.loginsdk.qr.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortefen.loginsdk.activity.LoginBaseFragmentActivity;
import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.mvp.UIAction;
import com.dortefen.loginsdk.qr.IQRCallback;
import com.dortefen.loginsdk.qr.QRAuthPresenter;
import com.dortefen.loginsdk.utils.ErrorCode;
import com.dortefen.loginsdk.views.base.RequestLoadingView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Confirms a login on another device from a scanned passport QR code: loads what asks for the
 * login (init), and the user confirms (auth) or cancels. The callback gets 0 on confirm, -1 on
 * cancel, else the failure.
 */
public class QRAuthActivity extends LoginBaseFragmentActivity {
    private static final String EXTRA_PARAM = "qr_param";
    private static final String EXTRA_SUBJECT = "qr_subject";
    private static final String EXTRA_CALLBACK = "qr_callback";
    /**
     * Holds caller callbacks under a string key, since only the key travels in the Intent; an
     * entry is removed when its result is delivered, and for a null callback nothing is stored.
     */
    private static final Map<String, IQRCallback> callbacks = new ConcurrentHashMap<>();

    private QRAuthPresenter presenter;
    private String param;
    private String callbackKey;
    private TextView infoView;
    private Button confirmButton;
    private RequestLoadingView loadingView;
    /**
     * Guards finishWith so the callback fires once even when back, cancel and onDestroy all reach
     * it.
     */
    private boolean delivered;

    public static void start(Context context, String param, String subject, IQRCallback callback) {
        // The key is System.nanoTime as text, e.g. "123456789", and onCreate reads it back from
        // EXTRA_CALLBACK.
        String key = String.valueOf(System.nanoTime());
        if (callback != null) {
            callbacks.put(key, callback);
        }
        Intent intent = new Intent(context, QRAuthActivity.class);
        intent.putExtra(EXTRA_PARAM, param);
        intent.putExtra(EXTRA_SUBJECT, subject);
        intent.putExtra(EXTRA_CALLBACK, key);
        // NEW_TASK lets the page start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        param = getIntent().getStringExtra(EXTRA_PARAM);
        callbackKey = getIntent().getStringExtra(EXTRA_CALLBACK);
        android.widget.FrameLayout frame = new android.widget.FrameLayout(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(48, 120, 48, 48);
        TextView title = new TextView(this);
        String subject = getIntent().getStringExtra(EXTRA_SUBJECT);
        title.setText(TextUtils.isEmpty(subject) ? "登录确认" : subject);
        title.setTextSize(20);
        root.addView(title);
        infoView = new TextView(this);
        infoView.setPadding(0, 48, 0, 48);
        root.addView(infoView);
        confirmButton = new Button(this);
        confirmButton.setText("确认登录");
        // Stays disabled until init succeeds, so auth cannot be sent before the request is loaded.
        confirmButton.setEnabled(false);
        root.addView(confirmButton);
        Button cancel = new Button(this);
        cancel.setText("取消登录");
        root.addView(cancel);
        frame.addView(root);
        loadingView = new RequestLoadingView(this);
        frame.addView(loadingView);
        setContentView(frame);

        presenter = new QRAuthPresenter(this);
        presenter.attach(this);
        // Both actions are registered before any request is sent, so every result has a handler.
        presenter.addInitAction(new UIAction<Pair<Boolean, PassportCommonBean>>() {
            @Override
            public void onUpdateUIElements(Pair<Boolean, PassportCommonBean> result) {
                loadingView.stateToNormal();
                if (result.first) {
                    infoView.setText(TextUtils.isEmpty(result.second.getMsg()) ? "确认在其他设备上登录？" : result.second.getMsg());
                    confirmButton.setEnabled(true);
                } else {
                    finishWith(result.second.getCode(), result.second.getMsg());
                }
            }
        });
        presenter.addAuthAction(new UIAction<Pair<Boolean, PassportCommonBean>>() {
            @Override
            public void onUpdateUIElements(Pair<Boolean, PassportCommonBean> result) {
                loadingView.stateToNormal();
                // A confirmed auth reports 0; a failed one passes on the passport's code and
                // message.
                finishWith(result.first ? 0 : result.second.getCode(), result.second.getMsg());
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.stateToLoading();
                presenter.requestQRAuth(param, LoginClient.getPPU(""));
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(-1, "取消授权");
            }
        });
        // When no one is logged in the page ends with -4 and no init request is made.
        if (!LoginClient.isLogin()) {
            finishWith(-4, ErrorCode.getErrorMsg(-4));
            return;
        }
        loadingView.stateToLoading();
        presenter.requestQRInit(param, LoginClient.getPPU(""));
    }

    private void finishWith(int code, String msg) {
        if (!delivered) {
            delivered = true;
            IQRCallback callback = callbackKey == null ? null : callbacks.remove(callbackKey);
            if (callback != null) {
                callback.onQRProcessFinished(code, msg);
            }
        }
        // finishWith can run from onDestroy, when the page is already finishing, so finish is
        // called only when it is not.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finishWith(-1, "取消授权");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detach();
        // A page destroyed without an outcome still reports -1, so the caller's map entry is
        // removed; after a configuration change the entry stays for the recreated page, which
        // reads the same key.
        if (!delivered && !isChangingConfigurations()) {
            finishWith(-1, "取消授权");
        }
    }
}

/*
 * Builds a plain form in code. The send button asks PhoneCodeSenderPresenter for a code of type
 * "2", and its answer stores the token. The submit button passes phone, new password, code and
 * that token to LoginClient.retrievePassword. The outcome comes back through resetCallback, which
 * is registered with LoginClient in onCreate and removed in onDestroy; success answers RESULT_OK
 * and closes the page, failure only shows the message.
 */
package com.dortefen.loginsdk.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dortefen.loginsdk.external.LoginCallback;
import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.external.SimpleLoginCallback;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.login.PhoneCodeSenderPresenter;
import com.dortefen.loginsdk.model.VerifyMsgBean;
import com.dortefen.loginsdk.mvp.UIAction;
import com.dortefen.loginsdk.utils.ToastUtil;

/**
 * Sets a new password with the phone and an SMS code; answers RESULT_OK once it is set.
 */
public class PhoneRetrievePasswordActivity extends UserLoginBaseActivity {
    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText passwordEdit;
    /**
     * Empty until a code is sent successfully; a submit before that sends the empty token.
     */
    private String tokenCode = "";
    private PhoneCodeSenderPresenter codeSender;

    /**
     * The message is shown for both outcomes; only success ends the page.
     */
    private final LoginCallback resetCallback = new SimpleLoginCallback() {
        @Override
        public void onResetPasswordFinished(boolean success, String msg) {
            ToastUtil.show(msg);
            if (success) {
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    /**
     * A null activity is ignored. The request travels under LoginReporter.EXTRA_REQUEST and is
     * read back in onCreate.
     */
    public static void startForResult(Activity activity, int requestCode, Request request) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, PhoneRetrievePasswordActivity.class);
        intent.putExtra(LoginReporter.EXTRA_REQUEST, request);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fills the request field inherited from UserLoginBaseActivity, since this class
        // declares none.
        request = LoginReporter.parseRequest(getIntent());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 48, 48, 48);
        phoneEdit = new EditText(this);
        phoneEdit.setHint("手机号");
        codeEdit = new EditText(this);
        codeEdit.setHint("验证码");
        passwordEdit = new EditText(this);
        passwordEdit.setHint("新密码");
        Button sendCode = new Button(this);
        sendCode.setText("获取验证码");
        Button submit = new Button(this);
        submit.setText("确定");
        root.addView(phoneEdit);
        root.addView(sendCode);
        root.addView(codeEdit);
        root.addView(passwordEdit);
        root.addView(submit);
        setContentView(root);
        // The callback is registered before either button can be pressed, so the reset answer has
        // a receiver. onDestroy unregisters it so LoginClient stops holding this page.
        LoginClient.register(resetCallback);
        codeSender = new PhoneCodeSenderPresenter(this);
        codeSender.attach(this);
        codeSender.addSMSCodeSentAction(new UIAction<Pair<Boolean, VerifyMsgBean>>() {
            @Override
            public void onUpdateUIElements(Pair<Boolean, VerifyMsgBean> result) {
                // Any answer that carries a bean shows its message, whether the send succeeded or
                // not; a failed send with no bean shows nothing.
                if (result.second != null) {
                    ToastUtil.show(result.second.getMsg());
                }
                if (result.first && result.second != null) {
                    // Only a successful send replaces the token; a later failed send keeps the
                    // earlier one.
                    tokenCode = result.second.getTokenCode();
                }
            }
        });
        sendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone goes to the presenter trimmed, with code type "2", where the login
                // page uses "0".
                codeSender.requestPhoneCode(phoneEdit.getText().toString().trim(), "2");
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is not trimmed, unlike the phone and the code, so leading and
                // trailing spaces in it are kept.
                LoginClient.retrievePassword(PhoneRetrievePasswordActivity.this, phoneEdit.getText().toString().trim(),
                        passwordEdit.getText().toString(), codeEdit.getText().toString().trim(), tokenCode);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginClient.unregister(resetCallback);
        // Ends the presenter's link to this page, which attach opened in onCreate.
        codeSender.detach();
    }
}

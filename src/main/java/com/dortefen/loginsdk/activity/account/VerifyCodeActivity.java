/*
 * Lets the user type the SMS or voice code sent to a phone number (type 3 is handled as voice) and
 * logs them in with it. onCreate registers an account listener and creates the presenters, then
 * reads the launch extras into fields and views, starts a 60-second countdown, and finally wires
 * presenter results to the UI. A code of the expected length is submitted through
 * PhoneLoginPresenter with the latest token; a resend through the SMS or voice presenter replaces
 * that token and restarts the countdown. The countdown drives the resend button and, on SMS pages,
 * when the voice-code option appears; a static FinishCallback lets a page launched from here close
 * the page that launched it.
 */
package com.dortefen.loginsdk.activity.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortefen.loginsdk.R;
import com.dortefen.loginsdk.activity.IPageAction;
import com.dortefen.loginsdk.actionlog.ActionLogBuilder;
import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.internal.AccountChangeListener;
import com.dortefen.loginsdk.internal.AccountListenerRegistry;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.PhoneCodeSenderPresenter;
import com.dortefen.loginsdk.login.PhoneLoginPresenter;
import com.dortefen.loginsdk.login.TimerPresenter;
import com.dortefen.loginsdk.login.VoiceCountingLayoutInflater;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.VerifyMsgBean;
import com.dortefen.loginsdk.mvp.UIAction;
import com.dortefen.loginsdk.userinfo.LoginInfoManager;
import com.dortefen.loginsdk.userinfo.UserInfoStore;
import com.dortefen.loginsdk.utils.DeviceUtils;
import com.dortefen.loginsdk.utils.FollowKeyboardProtocolController;
import com.dortefen.loginsdk.utils.NetworkUtil;
import com.dortefen.loginsdk.utils.TextChecker;
import com.dortefen.loginsdk.utils.ToastUtil;
import com.dortefen.loginsdk.views.ProxyRegisterDialog;
import com.dortefen.loginsdk.views.base.RequestLoadingView;
import com.dortefen.loginsdk.views.widget.CodeInputView;
import com.dortefen.loginsdk.views.widget.VerifyCodeEditText;

/**
 * 通过短信登录的校验短信页面
 */
public class VerifyCodeActivity extends UserLoginBaseActivity implements View.OnClickListener, IPageAction {

    // 请求码
    final static int REQUEST_CODE = 101;

    private VerifyCodeEditText codeInput;
    private TextView tipText;
    private TextView mobileText;
    private TextView sendCodeButton;
    private LinearLayout voiceVerifyLayout;

    private String mobile;// 手机号
    /**
     * Comes from the launch extras and is replaced by each successful resend, so login uses the
     * newest token.
     */
    private String tokenCode;// 短信登录返回条Token
    private int verifyCodeType;// 验证码类型
    /**
     * Defaults to 10 when absent; used only to work out at which countdown value the voice-code
     * option appears, not as the countdown length.
     */
    private int countDownTime;// 验证码倒计时
    /**
     * Defaults to 6; sets both the number of input boxes and the length that triggers auto-submit.
     */
    private int smsCodeLength;// 验证码位数
    private boolean showVoiceVerify;//是否显示语音验证码
    /**
     * Set after a successful resend and cleared when the countdown reaches 0; updateSendButton
     * enables the resend button only while it is false.
     */
    private boolean codeSent;//验证码是否已发送

    private final long countdownSeconds = 60;
    /**
     * 60 seconds as 60000 milliseconds; every startCounting call in this class uses this value.
     */
    private final long countdownMillis = DateUtils.SECOND_IN_MILLIS * countdownSeconds;// 倒计时60秒
    private PhoneLoginPresenter loginPresenter;// 登录presenter
    private PhoneCodeSenderPresenter smsCodeSender;//短信验证码presenter
    private PhoneCodeSenderPresenter voiceCodeSender;//语音验证码presenter
    private TimerPresenter timerPresenter;//验证码计时器
    private RequestLoadingView loadingView;
    /**
     * Static so one page can hand a close action to a page it launches: the voice-code result sets
     * it to finish the current page, and the launched page runs and clears it when its
     * proxy-register dialog is cancelled.
     */
    private static FinishCallback finishCallback;
    private FollowKeyboardProtocolController keyboardProtocolController;

    private VoiceCountingLayoutInflater voiceCounting = new VoiceCountingLayoutInflater();
    private String logTag = "VerifyCodeActivity";


    /**
     * 登录回调
     */
    private AccountChangeListener accountListener = new AccountChangeListener() {
        @Override
        public void onPhoneLoginFinished(boolean result, String source, PassportCommonBean passportCommonBean) {
            // Only a successful phone login closes the page, and only if it is not already
            // finishing or destroyed.
            if (result && !isFinishing() && !isDestroyed()) {
                finish();
            }
        }

        @Override
        public void onLoginFinished(boolean result, String source, PassportCommonBean passportCommonBean) {
            super.onLoginFinished(result, source, passportCommonBean);
            onAccountChanged();
        }

        @Override
        public void onAccountSwitched(boolean result, String source, PassportCommonBean passportCommonBean) {
            super.onAccountSwitched(result, source, passportCommonBean);
            onAccountChanged();
        }
    };

    /**
     * 初始化视图
     */
    private void initView() {
        tipText = findViewById(R.id.verifyCodeTip);
        mobileText = findViewById(R.id.mobileTxt);
        sendCodeButton = findViewById(R.id.getVerifyCode);
        sendCodeButton.setOnClickListener(this);
        codeInput = findViewById(R.id.verifyInput);

        voiceVerifyLayout = findViewById(R.id.voiceVerifyLayout);
        TextView txtVoiceVerifyTip = findViewById(R.id.voiceVerifyTip);
        TextView getVoiceVerify = findViewById(R.id.getVoiceVerify);
        getVoiceVerify.setOnClickListener(this);

        Button loginButton = findViewById(R.id.login_login_button);
        // The login button stays hidden, so codes are normally submitted by autoSubmit once the
        // input is full.
        loginButton.setVisibility(View.GONE);
        loginButton.setOnClickListener(this);

        loadingView = findViewById(R.id.request_loading);
        // 阻塞掉因为请求过程造成的点击事件
        loadingView.setOnButClickListener(null);

        // Every change to the entered code is checked by autoSubmit.
        codeInput.setVerifyCodeChangeListener(new CodeInputView.OnCodeChangeListener() {
            @Override
            public void onCodeChanged(CharSequence s) {
                autoSubmit(s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        autoSubmit(null);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 确定登录的回调
        switch (requestCode) {
            case REQUEST_CODE:
                LOGGER.d(logTag, "");
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The reported event code depends on whether this is a voice page; the title back button
        // reports the same codes.
        reportEvent(verifyCodeType == 3 ? 10116L : 10112L);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.getVoiceVerify) { //语音验证码按钮点击事件
            // Each button checks connectivity first and, when offline, only shows a toast.
            if (!NetworkUtil.isNetworkAvailable()) {
                ToastUtil.show(R.string.net_unavailable_exception_msg);
                return;
            }
            reportEvent(10110L);
            requestVoiceCode();
        } else if (v.getId() == R.id.getVerifyCode) { //重新发送验证码
            if (!NetworkUtil.isNetworkAvailable()) {
                ToastUtil.show(R.string.net_unavailable_exception_msg);
                return;
            }
            // Resending uses the channel of the current page: a voice page asks for another voice
            // code, any other page for another SMS.
            if (verifyCodeType == 3) {
                // 语音验验证码，重新获取验证码时也是调用语音验证码接口
                reportEvent(10115L);
                requestVoiceCode();
            } else {
                //短信验证码，重新获取验证码时也是调用短信验证码接口
                reportEvent(10111L);
                requestSmsCode();
            }
        } else if (v.getId() == R.id.login_login_button) {
            if (!NetworkUtil.isNetworkAvailable()) {
                ToastUtil.show(R.string.net_unavailable_exception_msg);
                return;
            }
            reportEvent(verifyCodeType == 3 ? 10114L : 10109L);
            String code = codeInput.getTextString();
            loginWithCode(mobile, code, tokenCode);
        } else if (v.getId() == R.id.title_left_btn) {
            reportEvent(verifyCodeType == 3 ? 10116L : 10112L);
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginsdk_activity_verify_code);

        // 账户变动监听
        AccountListenerRegistry.register(accountListener);

        //初始化倒计时presenter
        timerPresenter = new TimerPresenter();

        // 初始化动作的presenter
        loginPresenter = new PhoneLoginPresenter(this);
        // The login and voice presenters are attached here, the SMS presenter only in
        // bindPresenters; the voice presenter is switched to voice type before any request.
        loginPresenter.attach(this);

        // 初始化短信码的 presenter
        smsCodeSender = new PhoneCodeSenderPresenter(this);

        // 初始化语音验证码的presenter
        voiceCodeSender = new PhoneCodeSenderPresenter(this);
        voiceCodeSender.attach(this);
        voiceCodeSender.changeToVoiceType();

        // request comes from the launching intent and is passed on when this page starts another
        // VerifyCodeActivity. The calls below must stay in order: readIntentExtras writes into
        // views found by initView and uses timerPresenter, and bindPresenters then attaches the
        // result handlers.
        request = LoginReporter.getRequest(getIntent());

        // 初始化 title bar
        setupTitleBar();
        // 初始化视图控件
        initView();
        // 读取数据参数
        readIntentExtras();
        // 绑定presenter
        bindPresenters();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //移除登录监听
        AccountListenerRegistry.unregister(accountListener);

        // Only a non-voice page clears the shared static callback when destroyed; a type-3 page
        // leaves it set.
        if (verifyCodeType != 3 && finishCallback != null) {
            finishCallback = null;
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (loginPresenter != null) {
            loginPresenter.detach();
        }
        if (smsCodeSender != null) {
            smsCodeSender.detach();
        }
        if (voiceCounting != null) {
            voiceCounting.detach();
        }
        if (voiceCodeSender != null) {
            voiceCodeSender.detach();
        }
        if (timerPresenter != null) {
            timerPresenter.detach();
        }
        if (keyboardProtocolController != null) {
            keyboardProtocolController.release();
        }
    }

    @Override
    public void onLoadFinished() {
        if (loadingView != null) {
            loadingView.stateToNormal();
        }
    }

    @Override
    public void onLoading() {
        if (loadingView != null) {
            loadingView.stateToLoading();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen resets the loading view and hides the keyboard, so the page does not
        // come back still in loading state.
        onLoadFinished();
        DeviceUtils.hideSoftInputFromWindow(this);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Keys must match those written by start; defaults are type 0, countdown 10, no voice
        // option and 6 digits.
        tokenCode = intent.getStringExtra("tokencode");
        mobile = intent.getStringExtra("mobile");
        verifyCodeType = intent.getIntExtra("verifyCodeType", 0);
        countDownTime = intent.getIntExtra("countDownTime", 10);
        intent.getStringExtra("verifyCodeLabel");
        showVoiceVerify = intent.getBooleanExtra("isShowVoiceVerify", false);
        smsCodeLength = intent.getIntExtra("smscodelength", 6);

        mobileText.setText(TextChecker.insertSeparator(mobile, " ", 3, 7));
        // The voice-code option starts hidden; the countdown handler reveals it.
        voiceVerifyLayout.setVisibility(View.INVISIBLE);
        String codeType;
        // Both branches size the input the same way; they differ only in the reported event and
        // the code label in the tip.
        if (verifyCodeType == 3) {
            reportEvent(10113L);
            codeType = "语音";
            codeInput.setBoxCount(smsCodeLength);
        } else {
            reportEvent(10108L);
            codeType = "短信";
            codeInput.setBoxCount(smsCodeLength);
        }
        tipText.setText(String.format("输入%s验证码", codeType));
        // The countdown always starts at 60 seconds, whatever countDownTime says.
        timerPresenter.startCounting(countdownMillis);
    }

    /**
     * 设置头部
     */
    private void setupTitleBar() {
        ImageButton backBtn = findViewById(R.id.title_left_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);

        findViewById(R.id.title_left_btn).setOnClickListener(this);

        TextView tvTitle = findViewById(R.id.title);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText("");
        //查看注册是否显示
        final Button tvRegister = findViewById(R.id.title_right_btn);
        tvRegister.setText(R.string.register_text);
        // The register button gets its label but stays invisible on this screen.
        tvRegister.setVisibility(View.INVISIBLE);
    }

    private void bindPresenters() {

        // 初始化短信验证码的presenter.
        smsCodeSender.attach(this);
        smsCodeSender.addSMSCodeSentAction(new UIAction<Pair<Boolean, VerifyMsgBean>>() {

            @Override
            public void onUpdateUIElements(Pair<Boolean, VerifyMsgBean> response) {
                // Results arriving while the page is finishing are ignored.
                if (isFinishing()) {
                    return;
                }
                onLoadFinished();
                if (response.first && response.second != null) {
                    VerifyMsgBean bean = response.second;
                    tokenCode = bean.getTokenCode();
                    // The new token is also persisted under the key logTag.
                    LoginInfoManager.getInstance().saveString(logTag, tokenCode);
                    timerPresenter.startCounting(countdownMillis);
                    codeSent = true;
                    updateSendButton();
                    ToastUtil.show(response.second.getMsg());
                } else {
                    ToastUtil.show(response.second != null ? response.second.getMsg() : getString(R.string.network_login_unuseable));
                }
            }
        });

        // 初始化计时器的presenter
        timerPresenter.attach(this);
        timerPresenter.addTimerCountDownAction(new UIAction<Integer>() {
            @Override
            public void onUpdateUIElements(Integer value) {
                // The voice option's trigger value is computed only on non-voice pages with the
                // option enabled; otherwise it stays 0. For example countDownTime 10 gives 60 - 10
                // - 1 = 49, countDownTime 0 or less gives 59, and 60 or more leaves 0.
                long secondsLeft = 0;//显示语音验证码的时间
                if (verifyCodeType != 3 && showVoiceVerify) {
                    if (countDownTime <= 0) {
                        secondsLeft = countdownSeconds - 1;
                    } else if (countDownTime < countdownSeconds) {
                        // 通过计算获得总秒数需要减一秒
                        secondsLeft = countdownSeconds - countDownTime - 1;
                    }
                }
                // At 0 the resend button becomes enabled again with the retry text; any other
                // value shows the remaining count.
                if (value == 0) {
                    codeSent = false;
                    sendCodeButton.setText(R.string.sms_request_retry);
                    updateSendButton();
                } else {
                    sendCodeButton.setText(getResources().getString(R.string.sms_request_counting, value));
                }
                // The option appears only on pages of type 1 with showVoiceVerify set, on the tick
                // whose value equals secondsLeft, e.g. 49 when countDownTime is 10.
                if (verifyCodeType == 1 && showVoiceVerify) {
                    // 倒计时到达指定秒数时，显示语音验证码
                    if (value == secondsLeft) {
                        // 显示语音验证模块
                        showVoiceVerifyLayout();
                    }
                }
            }
        });

        // 初始化登录的presenter。
        loginPresenter.addLoginResponseAction(new UIAction<Pair<Boolean, PassportCommonBean>>() {
            @Override
            public void onUpdateUIElements(Pair<Boolean, PassportCommonBean> response) {
                // Three outcomes: success remembers the phone and closes the page, a
                // proxy-register response opens a dialog, and anything else clears the input and
                // shows the server message or a fallback.
                onLoadFinished();
                if (response.first) { // 登录成功
                    UserInfoStore.setRememberPhone(mobile);
                    if (!isFinishing()) {
                        finish();
                    }
                } else if (response.second != null && response.second.isProxyRegister()) { // 代注册流程
                    reportPageAction("show");
                    // Cancelling closes this page and runs the static callback once, then clears
                    // it so it cannot run twice; confirming only shows the loading view and logs
                    // the action.
                    new ProxyRegisterDialog(VerifyCodeActivity.this, response.second.getRegToken(), new ProxyRegisterDialog.OnActionListener() {
                        @Override
                        public void cancel() {
                            reportPageAction("cancel");
                            finish();
                            if (finishCallback != null) {
                                finishCallback.onFinish();
                                finishCallback = null;
                            }
                        }

                        @Override
                        public void confirm() {
                            reportPageAction("confirm");
                            onLoading();
                        }
                    }).show();
                } else { // 显示错误信息
                    // Clearing the boxes lets the user retype, and the next full code submits
                    // again through autoSubmit.
                    codeInput.clearCode();
                    if (response.second != null) {
                        ToastUtil.show(response.second.getMsg());
                    } else {
                        ToastUtil.show(R.string.login_check_fail);
                    }
                }
            }
        });

        //初始化语音验证码的presenter
        voiceCodeSender.addSMSCodeSentAction(new UIAction<Pair<Boolean, VerifyMsgBean>>() {
            @Override
            public void onUpdateUIElements(Pair<Boolean, VerifyMsgBean> response) {
                // Unlike the SMS handler, this one resets the loading view before the finishing
                // check.
                onLoadFinished();
                if (isFinishing()) {
                    return;
                }
                if (response.first && response.second != null) { //发送成功
                    final VerifyMsgBean bean = response.second;
                    tokenCode = bean.getTokenCode();
                    LoginInfoManager.getInstance().saveString(logTag, tokenCode);
                    // A voice page restarts its own countdown; any other page opens a new
                    // VerifyCodeActivity with the type, token, label, countdown and length from
                    // the response, with the voice option turned off, and leaves a callback that
                    // finishes this page.
                    if (verifyCodeType == 3) {//语音验证码
                        timerPresenter.startCounting(countdownMillis);
                        codeSent = true;
                        updateSendButton();
                        ToastUtil.show(response.second.getMsg());
                    } else {//短信验证码
                        // 跳转到短信验证码页面
                        finishCallback = new FinishCallback() {
                            @Override
                            public void onFinish() {
                                finish();
                            }
                        };
                        // Started from the application context, which is why start adds
                        // FLAG_ACTIVITY_NEW_TASK.
                        VerifyCodeActivity.start(getApplicationContext(), mobile, bean.getSmsCodeType(), bean.getTokenCode(), bean.getLabel(), bean.getCountdownTime(), false, bean.getSmsCodeLength(), request);
                    }
                } else {
                    ToastUtil.show(response.second != null ? response.second.getMsg() : getString(R.string.network_login_unuseable));
                }
            }
        });
    }

    /**
     * 请求短信码
     */
    private void requestSmsCode() {
        // Only the SMS request shows the loading view before sending; the voice request does not.
        onLoading();
        String action = "0";
        //发送短信验证码
        smsCodeSender.requestPhoneCode(mobile, action);
    }

    /**
     * 请求发送语音验证码
     */
    private void requestVoiceCode() {
        String action = "0";
        voiceCodeSender.requestPhoneCode(mobile, action);
    }

    /**
     * 显示获取语音验证码的布局
     */
    private void showVoiceVerifyLayout() {
        voiceVerifyLayout.setVisibility(View.VISIBLE);
    }

    private void updateSendButton() {
        if (codeSent) {
            sendCodeButton.setEnabled(false);
            sendCodeButton.setClickable(false);
        } else {
            sendCodeButton.setEnabled(true);
            sendCodeButton.setClickable(true);
        }
    }

    private void autoSubmit(String code) {
        boolean shouldSubmit;
        if (verifyCodeType == 3) {// 语音验证码可能为多位
            // Both branches use the same rule: submit only when the code is non-empty and exactly
            // smsCodeLength long, so with 6 boxes "12345" waits and "123456" submits.
            shouldSubmit = !TextUtils.isEmpty(code) && code.length() == smsCodeLength;
        } else {
            shouldSubmit = !TextUtils.isEmpty(code) && code.length() == smsCodeLength;
        }
        if (shouldSubmit) {
            if (!NetworkUtil.isNetworkAvailable()) {
                ToastUtil.show(R.string.net_unavailable_exception_msg);
                return;
            }
            reportEvent(verifyCodeType == 3 ? 10114L : 10109L);
            DeviceUtils.hideSoftInputFromWindow(this);
            // The code is read back from the input view rather than taken from the argument.
            String passCode = codeInput.getTextString();
            loginWithCode(mobile, passCode, tokenCode);
        }
    }

    /**
     * 启动
     */
    public static void start(Context context, String mobile, int verifyCodeType, String codetoken, String label, int countDownTime, boolean showVoiceVerify, int smsCodeLength, Request request) {
        Intent intent = new Intent(context, VerifyCodeActivity.class);
        intent.putExtra("mobile", mobile);
        intent.putExtra("verifyCodeType", verifyCodeType);
        intent.putExtra("tokencode", codetoken);
        intent.putExtra("countDownTime", countDownTime);
        intent.putExtra("verifyCodeLabel", label);
        intent.putExtra("isShowVoiceVerify", showVoiceVerify);
        intent.putExtra("smscodelength", smsCodeLength);
        intent.putExtra("request", request);
        // Needed because callers may pass a non-Activity context, such as the application context
        // used by the voice-code handler.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void reportPageAction(String action) {
        ActionLogBuilder.create(10241L)
                .put("page", "phoneCode")
                .put("action", action)
                .send();
    }

    private void reportEvent(long actionCode) {
        // Every event log carries the mobile number as its extra.
        ActionLogBuilder.create(actionCode)
                .addExtra(mobile)
                .send();
    }

    private void loginWithCode(String phone, String code, String tokenCode) {
        loadingView.stateToLoading(getString(R.string.login_wait_alert));
        // verifyCodeType is sent as its decimal string, e.g. 3 becomes "3".
        loginPresenter.loginWithPhone(phone, code, tokenCode, verifyCodeType + "");
    }

    /**
     * Implemented by a page that should be closed by a page it launched; see finishCallback.
     */
    public interface FinishCallback {
        void onFinish();
    }
}

/*
 * Drives a phone-number registration screen: the user enters a phone, requests an SMS code, types
 * the code and a password (plus a user name when the server asks for one), then submits. Clicks go
 * through onClick to phoneCodeSender, phoneRegisterPresenter and, once the countdown allows it, a
 * voice-code sender built on first use. Each presenter reports back through a UIAction registered
 * in bindPresenters or requestVoiceCode. The tokenCode from the code request is kept in a field
 * and saved under sessionKey, so a recreated view can reuse it at registration. Text watchers
 * recompute the SMS and register button states on every edit. onCreate must run before
 * onCreateView, because bindPresenters needs the presenters that onCreate builds.
 */
package com.dortefen.loginsdk.activity.account;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dortefen.loginsdk.R;
import com.dortefen.loginsdk.actionlog.LoginActionLog;
import com.dortefen.loginsdk.activity.IPageAction;
import com.dortefen.loginsdk.storage.register.dao.RegisterRecorder;
import com.dortefen.loginsdk.external.OnBackListener;
import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.login.PhoneCodeSenderPresenter;
import com.dortefen.loginsdk.login.PhoneRegisterPresenter;
import com.dortefen.loginsdk.login.RegisterGuideEntry;
import com.dortefen.loginsdk.login.TimerPresenter;
import com.dortefen.loginsdk.login.VoiceCountingLayoutInflater;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.VerifyMsgBean;
import com.dortefen.loginsdk.mvp.UIAction;
import com.dortefen.loginsdk.config.StringResolver;
import com.dortefen.loginsdk.actionlog.ActionLogBuilder;
import com.dortefen.loginsdk.actionlog.ActionLogStarter;
import com.dortefen.loginsdk.userinfo.LoginInfoManager;
import com.dortefen.loginsdk.userinfo.UserInfoStore;
import com.dortefen.loginsdk.utils.ContentChecker;
import com.dortefen.loginsdk.utils.DeviceUtils;
import com.dortefen.loginsdk.utils.FollowKeyboardProtocolController;
import com.dortefen.loginsdk.utils.LoginProtocolController;
import com.dortefen.loginsdk.utils.NetworkUtil;
import com.dortefen.loginsdk.utils.ProtocolDialogHelper;
import com.dortefen.loginsdk.utils.ToastUtil;
import com.dortefen.loginsdk.views.LoginAutoClearEditView;
import com.dortefen.loginsdk.views.ProtocolDialog;
import com.dortefen.loginsdk.views.ProxyRegisterDialog;
import com.dortefen.loginsdk.views.base.RequestLoadingDialog;
import com.dortefen.loginsdk.views.base.RequestLoadingView;

/**
 * 快速注册页面
 */
public class PhoneRegisterFragment extends Fragment implements View.OnClickListener, OnBackListener, IPageAction {
    /**
     * The verification code must be exactly 6 or 5 characters; updateRegisterButton enables
     * submission only at one of these two lengths.
     */
    final int codeLengthLong = 6;
    final int codeLengthShort = 5;
    /**
     * The phone field must hold exactly 11 characters before the register button enables;
     * phoneWatcher and updateSmsButton compare against a literal 11 instead of this field.
     */
    final int phoneLength = 11;
    /**
     * The check is a strict greater-than, so the password needs at least 6 characters: a
     * 5-character password leaves the button disabled, and 6 characters enable it.
     */
    final int passwordMinLength = 5;
    // 返回此code时提示跳转动态登录
    final int dynamicLoginCode = 514;
    /**
     * Read from the arguments in onCreate; it stays true when there are no arguments, but a bundle
     * that lacks the key yields false.
     */
    boolean isCloseEnabled = true;
    TextView registerLabel;
    private Animation shakeAnimation;                                               //抖动的动画
    /**
     * 手机号输入框
     */
    private LoginAutoClearEditView phoneEdit;
    /**
     * 验证码输入框
     */
    private LoginAutoClearEditView smsCodeEdit;
    /**
     * 密码输入框
     */
    private LoginAutoClearEditView passwordEdit;
    /**
     * 密码提示TextView
     */
    private TextView passwordTipView;
    /**
     * 验证码请求返回的tokenCode, 注册时使用
     */
    private String tokenCode = "";
    /**
     * 保存tokenCode时使用的key
     */
    private String sessionKey = "PhoneRegisterFragment";
    /**
     * 验证码请求发送
     */
    private PhoneCodeSenderPresenter phoneCodeSender;
    /**
     * 注册请求发送
     */
    private PhoneRegisterPresenter phoneRegisterPresenter;
    /**
     * 倒数计时器
     */
    private TimerPresenter timerPresenter;
    /**
     * 语音验证请求发送
     */
    private PhoneCodeSenderPresenter voiceCodeSender;

    private TextView titleText;//标题栏标题

    private Button titleRightButton; // 标题栏右侧的按钮
    // 倒计时View
    private VoiceCountingLayoutInflater voiceCountingInflater = new VoiceCountingLayoutInflater();

    /**
     * Runs on every phone edit. While no code is pending it tints the SMS button orange at exactly
     * 11 characters and grey otherwise, then recomputes the enabled state of both buttons.
     */
    private EmptyTextWatcher phoneWatcher = new EmptyTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // While a countdown is running, the timer callback owns the button colour, so this
            // step is skipped.
            if (!isSmsCodeSent) {
                smsCodeButton.setTextColor(Color.parseColor(s != null && s.length() == 11 ? "#FF552E" : "#BFBFC5"));
            }
            updateSmsButton();
            updateRegisterButton();
        }

    };

    /**
     * Taken from the arguments; when false, updateTitleRightVisibility hides the login button on
     * the right of the title bar.
     */
    private boolean isRegisterLoginEnabled;

    private Button registerButton;

    private TextView titleView;

    private CheckBox passwordToggle;

    private ImageView logoImage;

    /**
     * Shows the dynamic-login prompt. Both of its buttons return it to normal, and the right
     * button also relaunches login with the typed phone.
     */
    private RequestLoadingDialog loadingDialog; // 正在加载的dialog
    // 60s 倒计时
    private final long countdownMillis = 60000L;
    // 倒计时剩余50s时显示语音验证码入口
    private final long voiceCodeThreshold = 50;

    // 获取验证码Button
    private Button smsCodeButton;
    // 是否已获取验证码
    private boolean isSmsCodeSent = false;
    // 是否为首次获取验证码
    private boolean isSmsCodeRetryable = true;
    /**
     * 用户名输入框
     */
    private LoginAutoClearEditView userNameEdit;
    private View extraUserNameLayout;    // 用户名输入区域

    /**
     * Holds the last phone read from the field by a code request, a registration or a voice-code
     * request; loadingButtonListener uses it when relaunching login.
     */
    private String phoneNumber;

    /**
     * An inline loading view that onLoading and onLoadFinished switch on and off around a
     * registration request.
     */
    private RequestLoadingView loadingView;

    /**
     * Created in initProtocol once the view exists, so every use is null-checked; onDestroy
     * releases it.
     */
    private FollowKeyboardProtocolController followKeyboardController;

    /**
     * 验证码和密码输入监听
     */
    private TextWatcher inputWatcher = new EmptyTextWatcher() {
        // Code and password edits only affect the register button, because the SMS button depends
        // on the phone field alone.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateRegisterButton();
        }

    };

    /**
     * Set as the loading dialog's back listener in initViews; it reports the back press as not
     * consumed.
     */
    private OnBackListener backListener = new OnBackListener() {
        @Override
        public boolean onBack() {
            return false;
        }
    };

    private RequestLoadingDialog.OnButClickListener loadingButtonListener = new RequestLoadingDialog.OnButClickListener() {
        @Override
        public void onLeft(RequestLoadingDialog.State state, Object payload) {
            loadingDialog.stateToNormal();
        }

        @Override
        public void onRight(RequestLoadingDialog.State state, Object payload) {
            // Confirming the dynamic-login prompt remembers the phone and launches the login flow
            // with that phone in the request and social entrances enabled, leaving this page open.
            loadingDialog.stateToNormal();
            UserInfoStore.setRememberPhone(phoneNumber);
            Request request = new Request.Builder().setPhoneNumber(phoneNumber).setOperate(21).setSocialEntranceEnable(true).create();
            LoginReporter.launch(getContext(), request);
        }
    };

    private boolean isFlagSet = false;


    /**
     * Forwards the result to the register presenter, then finishes the host activity for every
     * request and result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (phoneRegisterPresenter != null) {
            phoneRegisterPresenter.onActivityResult(requestCode, resultCode, data);
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    /**
     * Back is always consumed: exit logs the close and finishes the activity.
     */
    @Override
    public boolean onBack() {
        exit();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_right_btn) {  // 标题栏右侧的按钮"登录管理"
            logAction(10135L);
            openLoginPage();
        } else if (v.getId() == R.id.title_left_btn) { //退出当前页
            exit();
        } else if (v.getId() == R.id.edt_phone) { //编辑手机号
            phoneEdit.requestFocus();
            DeviceUtils.showSoftInput(getContext(), phoneEdit);
        } else if (v.getId() == R.id.edt_sms_code) { //获取验证码编辑
            smsCodeEdit.requestFocus();
            DeviceUtils.showSoftInput(getContext(), smsCodeEdit);
        } else if (v.getId() == R.id.edt_password) { // 编辑密码
            passwordEdit.requestFocus();
            //密码输入框获取焦点后弹出键盘
            DeviceUtils.showSoftInput(getContext(), passwordEdit);
        } else if (v.getId() == R.id.btn_sms_code) { // 获取验证码
            // isSmsCodeRetryable stays true until the first countdown reaches zero, so the first
            // request and later retries are logged under different codes.
            if (isSmsCodeRetryable) {
                logActionWithPhone(10131L);
            } else {
                logActionWithPhone(10136L);
            }
            LoginActionLog.writeClientLog(getActivity(), "loginregister", "getcode", LoginSetting.appId);
            // Checks run in this order: phone validity, protocol consent, network. Each failure
            // returns before any request is sent, and a consent failure also opens the consent
            // dialog.
            phoneNumber = phoneEdit.getText().toString().trim();
            if (!ContentChecker.isPhoneValid(getActivity(), phoneNumber)) { //若手机号不正确
                return;
            }
            if (hasPendingProtocol()) {
                return;
            }
            if (!NetworkUtil.isNetworkAvailable()) {
                ToastUtil.show(R.string.net_unavailable_exception_msg);
                return;
            }
            DeviceUtils.hideSoftInputFromWindow(getContext(), v.getWindowToken());
            // The result arrives in the SMS action registered in bindPresenters, which stores the
            // token and starts the countdown.
            phoneCodeSender.requestPhoneCode(phoneNumber, "1");
        } else if (v.getId() == R.id.btn_register) { // 注册按钮
            // Unlike the SMS path, consent is checked before logging, so a blocked tap writes no
            // register log.
            if (hasPendingProtocol()) {
                return;
            }
            logActionWithPhone(10132L);
            LoginActionLog.writeClientLog(getActivity(), "loginregister", "enter", LoginSetting.appId);
            doRegister();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logAction(10130L);
        // Both flags default to false when the bundle lacks the key; with no arguments at all,
        // isCloseEnabled stays true and isRegisterLoginEnabled stays false.
        if (getArguments() != null) {
            isCloseEnabled = getArguments().getBoolean("com.dortefen:loginsdk:is_close_enable");
            isRegisterLoginEnabled = getArguments().getBoolean("com.dortefen:loginsdk:is_register_login_enable");
        }
        // The presenters are created here so that bindPresenters, which runs later in
        // onCreateView, finds them non-null.
        phoneCodeSender = new PhoneCodeSenderPresenter(getActivity());
        phoneRegisterPresenter = new PhoneRegisterPresenter(getActivity());
        timerPresenter = new TimerPresenter();
        // 构建注册协议类
        ProtocolDialogHelper.getInstance().init(getActivity(), getArguments(), LoginProtocolController.REGISTER_TIPS);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses a token saved by an earlier code request, so a recreated view can still register
        // without requesting a new code.
        if (TextUtils.isEmpty(tokenCode)) {
            tokenCode = LoginInfoManager.getInstance().getString(sessionKey);
        }
        // Attaches the presenters and registers their result callbacks before the layout is
        // inflated; onDestroyView detaches them.
        bindPresenters();
        return inflater.inflate(R.layout.loginsdk_phone_register_layout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (followKeyboardController != null) {
            followKeyboardController.release();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Teardown mirrors bindPresenters; voiceCodeSender is null unless a voice code was
        // requested.
        if (loadingDialog != null)
            loadingDialog.onDestroy();
        if (phoneCodeSender != null) {
            phoneCodeSender.detach();
        }
        if (phoneRegisterPresenter != null) {
            phoneRegisterPresenter.detach();
        }
        if (timerPresenter != null) {
            timerPresenter.detach();
        }
        if (voiceCodeSender != null) {
            voiceCodeSender.detach();
        }
        if (voiceCountingInflater != null) {
            voiceCountingInflater.detach();
        }
        // Listener removal is wrapped because the views are only assigned in initViews; if that
        // never ran, the fields are null and the exception is only printed.
        try {
            phoneEdit.removeTextChangedListener(phoneWatcher);
            smsCodeEdit.removeTextChangedListener(inputWatcher);
            passwordEdit.removeTextChangedListener(inputWatcher);
            passwordToggle.setOnCheckedChangeListener(null);
        } catch (Exception e) {
            e.printStackTrace();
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
            // Shows the waiting message. It is called before the register request and again when
            // the proxy-registration dialog is confirmed.
            loadingView.stateToLoading(getString(R.string.reg_wait_alert));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the consent checkbox each time the page returns to the foreground.
        refreshProtocol();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LoginActionLog.writeClientLog(getActivity(), "loginregister", "pageshow", LoginSetting.appId);
        // The title bar is set up before updateTitleRightVisibility runs, because that method
        // needs titleRightButton.
        initTitleBar(view);
        initViews(view);
        updateTitleRightVisibility();
        // The protocol controller is created last, after the views it works with.
        initProtocol();
    }

    private void bindPresenters() {
        /**
         * 获取验证码
         */
        phoneCodeSender.attach(this);
        phoneCodeSender.addSMSCodeSentAction(new UIAction<Pair<Boolean, VerifyMsgBean>>() {

            @Override
            public void onUpdateUIElements(Pair<Boolean, VerifyMsgBean> result) {
                // Ignores a result that arrives after the host activity is gone or finishing.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // Success needs both the flag and a body. The token is then stored and saved, the
                // 60-second countdown starts, and updateSmsButton disables the SMS button.
                if (result.first && result.second != null) {
                    tokenCode = result.second.getTokenCode();
                    LoginInfoManager.getInstance().saveString(sessionKey, tokenCode);
                    timerPresenter.startCounting(countdownMillis);
                    isSmsCodeSent = true;
                    updateSmsButton();
                } else {
                    boolean dynLoginHintShow = false;
                    // Code 514 replaces the toast with a dialog offering to switch to dynamic
                    // login. Other failures show the server message, or a generic network text
                    // when there is no body.
                    if (result.second != null && result.second.getCode() == dynamicLoginCode) {
                        dynLoginHintShow = true;
                        loadingDialog.stateToResult("", getActivity().getString(R.string.register_jump_dynlogin), "取消", "确定");
                    }
                    if (!dynLoginHintShow) {
                        ToastUtil.show(result.second != null ? result.second.getMsg() : getString(R.string.network_login_unuseable));
                    }
                }
                if (result.second != null) {
                    // The body's name flag decides whether the extra user-name field shows,
                    // whether or not the request succeeded: 1 shows it and any other value hides
                    // it.
                    extraUserNameLayout.setVisibility(result.second.getName() == 1 ? View.VISIBLE : View.GONE);
                }
            }

        });

        /**
         * 注册
         */
        phoneRegisterPresenter.attach(this);
        phoneRegisterPresenter.addRegisterAction(new UIAction<Pair<Boolean, PassportCommonBean>>() {
            @Override
            public void onUpdateUIElements(Pair<Boolean, PassportCommonBean> pair) {
                // Any result ends the loading state and makes the button clickable again after
                // doRegister blocked it.
                onLoadFinished();
                registerButton.setClickable(true);
                String msg = pair.second != null ? pair.second.getMsg() : "注册失败";
                if (pair.first) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                } else {
                    // 代注册提示
                    if (pair.second != null && pair.second.isProxyRegister()) {
                        // When the server marks the failure as a proxy registration, a dialog
                        // carrying the reg token replaces the toast; showing the dialog, cancel
                        // and confirm are each logged.
                        logRegisterAction("show");
                        new ProxyRegisterDialog(getContext(), pair.second.getRegToken(), new ProxyRegisterDialog.Callback() {
                            @Override
                            public void cancel() {
                                logRegisterAction("cancel");
                            }

                            @Override
                            public void confirm() {
                                logRegisterAction("confirm");
                                // Confirm shows the loading view again.
                                onLoading();
                            }
                        }).show();
                    } else {
                        ToastUtil.show(msg);
                    }
                }
            }

        });

        /**
         * 发送验证码倒计时
         */
        timerPresenter.attach(this);
        timerPresenter.addTimerCountDownAction(new UIAction<Integer>() {
            @Override
            public void onUpdateUIElements(Integer sec) {
                // Zero ends the countdown: the button reads as a retry, turns orange, and
                // re-enables only if the phone still has 11 characters. From then on, code
                // requests are logged as retries.
                if (sec == 0) {
                    isSmsCodeSent = false;
                    isSmsCodeRetryable = false;
                    smsCodeButton.setText(R.string.sms_request_retry);
                    smsCodeButton.setTextColor(Color.parseColor("#FF552E"));
                    updateSmsButton();
                } else {
                    // Each tick shows the remaining seconds in grey. When 50 seconds are left, 10
                    // seconds into the 60-second countdown, the voice-code entry is injected into
                    // view_holder.
                    smsCodeButton.setText(getResources().getString(R.string.sms_request_counting, sec));
                    smsCodeButton.setTextColor(Color.parseColor("#BFBFC5"));
                    if (sec == voiceCodeThreshold) {
                        voiceCountingInflater.inject(getView(), R.id.view_holder, new VoiceCountingLayoutInflater.Listener() {

                            @Override
                            public boolean onClick(View view) {
                                // The return value tells the inflater whether the click was
                                // consumed: true when offline, after the toast, and false once a
                                // voice code has been requested.
                                logActionWithPhone(10137L);
                                LoginActionLog.writeClientLog(view.getContext(), "loginregister", "getvoicecode");
                                // 检查网络是否可用
                                if (!NetworkUtil.isNetworkAvailable()) {
                                    ToastUtil.show(R.string.net_unavailable_exception_msg);
                                    // 事件被消耗掉了哦～
                                    return true;
                                }
                                // 请求获取语音验证码
                                requestVoiceCode();
                                return false;
                            }
                        });
                    }
                }
            }
        });
    }

    private void refreshProtocol() {
        // Copies the login state into the consent checkbox: checked when logged in, unchecked
        // otherwise.
        if (followKeyboardController != null) {
            followKeyboardController.refresh();
            followKeyboardController.setProtocolChecked(LoginSetting.isLoggedIn());
        }
    }

    private boolean hasPendingProtocol() {
        // Consent blocks only when the protocol area is visible and unchecked. Then a dialog is
        // shown and true stops the caller; confirming the dialog ticks the box, so the next tap
        // goes through.
        if (followKeyboardController != null && followKeyboardController.isProtocolVisible()
                && !followKeyboardController.isProtocolChecked()) {
            // 弹出提示框
            new ProtocolDialog(getActivity(), new Bundle(), LoginProtocolController.LOGIN_TIPS, new ProtocolDialog.Callback() {

                @Override
                public void confirm() {
                    followKeyboardController.setProtocolChecked(true);
                }

                @Override
                public void cancel() {

                }
            }).show();
            return true;
        }

        return false;
    }

    /**
     * 执行注册
     */
    private void doRegister() {
        // Validation stops at the first failing field, in this order: phone, code, optional user
        // name, password presence, password strength, network. The register button is made
        // unclickable only after all of them pass.
        phoneNumber = phoneEdit.getText().toString().trim();
        if (!ContentChecker.isPhoneValid(getContext(), phoneNumber)) {
            registerButton.setClickable(true);
            return;
        }
        String smsCode = smsCodeEdit.getText().toString().trim();
        // Only emptiness is checked here. The 5-or-6 length rule governs the register button, but
        // not the keyboard's done action, which also calls this method.
        if (TextUtils.isEmpty(smsCode)) {
            smsCodeEdit.requestFocus();
            smsCodeEdit.startAnimation(shakeAnimation);
            ToastUtil.show("验证码未填写");
            return;
        }
        /**
         * 如果用户名输入框显示的情况下,验证用户名是否合法
         */
        String userName = null;
        // A user name is required only when a code response has made the extra field visible.
        if (extraUserNameLayout.getVisibility() == View.VISIBLE) {
            userName = userNameEdit.getText().toString().trim();
            if (!ContentChecker.isUserNameValid(getContext(), userName)) {
                return;
            }
        }
        String password = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            passwordEdit.requestFocus();
            passwordEdit.startAnimation(shakeAnimation);
            ToastUtil.show("密码未填写");
            return;
        }
        // Rejected when either ContentChecker test fails, in which case the field regains focus
        // and shakes.
        if (ContentChecker.isPasswordTooSimple(getContext(), password)
                || ContentChecker.checkIsStrContainCHI(getContext(), password)) {
            passwordEdit.requestFocus();
            passwordEdit.startAnimation(shakeAnimation);
            registerButton.setClickable(true);
            return;
        }

        if (!NetworkUtil.isNetworkAvailable()) {
            ToastUtil.show(R.string.net_unavailable_exception_msg);
            return;
        }
        DeviceUtils.hideSoftInputFromWindow(getActivity());
        // Making the button unclickable blocks a second tap until the register callback restores
        // it; the keyboard's done action is not blocked by this.
        registerButton.setClickable(false);
        onLoading();

        // 记录注册的手机号
        RegisterRecorder.savePhone(phoneNumber);
        // 执行注册
        if (TextUtils.isEmpty(userName)) {
            // A non-empty user name selects the white-list call, which also sends that name. Both
            // calls use the tokenCode from the latest code request, which is empty if none was
            // requested or saved.
            phoneRegisterPresenter.register(phoneNumber, smsCode, password, tokenCode);
        } else {
            phoneRegisterPresenter.registerWhiteListUser(phoneNumber, smsCode, password, tokenCode, userName);
        }
    }


    /**
     * 获取语音验证码
     */
    private void requestVoiceCode() {
        // Built on the first voice request and switched to the voice type; later calls reuse the
        // same instance.
        if (voiceCodeSender == null) {
            voiceCodeSender = new PhoneCodeSenderPresenter(getActivity());
            voiceCodeSender.changeToVoiceType();
            voiceCodeSender.addSMSCodeSentAction(new UIAction<Pair<Boolean, VerifyMsgBean>>() {

                @Override
                public void onUpdateUIElements(Pair<Boolean, VerifyMsgBean> result) {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    // On success the token is stored and saved under the same key as SMS tokens,
                    // so registration uses whichever code arrived last, and the voice countdown
                    // starts.
                    if (result.first && result.second != null) {
                        tokenCode = result.second.getTokenCode();
                        if (voiceCountingInflater != null) {
                            voiceCountingInflater.startCounting();
                        }
                        LoginInfoManager.getInstance().saveString(sessionKey, tokenCode);
                    } else {
                        ToastUtil.show(result.second != null ? result.second.getMsg() : getString(R.string.network_login_unuseable));
                    }
                }

            });
        }
        // Attached on every call, before the phone is validated, so an invalid phone still leaves
        // it attached until onDestroyView detaches it.
        voiceCodeSender.attach(this);
        phoneNumber = phoneEdit.getText().toString().trim();
        if (!ContentChecker.isPhoneValid(getContext(), phoneNumber)) {
            return;
        }
        voiceCodeSender.requestPhoneCode(phoneNumber, "1");
    }

    private void updateTitleRightVisibility() {
        // This method only hides the button; initTitleBar has already made it visible.
        if (!isRegisterLoginEnabled) {
            titleRightButton.setVisibility(View.INVISIBLE);
        }
    }

    private void openLoginPage() {
        // When the intent's extra_from param is 21, the page just finishes. A
        // UserAccountFragmentActivity host swaps fragments itself; any other host gets a
        // LoginNewFragment, built with the intent params, in R.id.container.
        if (LoginReporter.parseIntent(getActivity().getIntent()).getParams().getInt("extra_from") == 21) {
            getActivity().finish();
        } else if (getActivity() instanceof UserAccountFragmentActivity) {
            LoginActionLog.writeClientLog(getActivity(), "loginregister", "login", LoginSetting.appId);
            // 由宿主Activity切换到登录页
            ((UserAccountFragmentActivity) getActivity()).replaceFragment("login");
        } else {
            Fragment fragment = new LoginNewFragment();
            fragment.setArguments(LoginReporter.parseIntent(getActivity().getIntent()).getParams());
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment);
            // Allowing state loss keeps the commit from throwing if the activity has already saved
            // its state.
            transaction.commitAllowingStateLoss();
        }
    }

    private void updateRegisterButton() {
        // Example: a phone of 11 characters, a code of 6 and a password of 6 enable the button; a
        // code of 4 or a password of 5 disables it.
        if ((smsCodeEdit.getText().length() == codeLengthLong
                || smsCodeEdit.getText().length() == codeLengthShort)
                && phoneEdit.getText().length() == phoneLength
                && passwordEdit.getText().length() > passwordMinLength) {
            registerButton.setClickable(true);
            registerButton.setEnabled(true);
        } else {
            registerButton.setClickable(false);
            registerButton.setEnabled(false);
        }
        // The password tip shows only once the field has text; INVISIBLE keeps its space in the
        // layout.
        passwordTipView.setVisibility(passwordEdit.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    private void updateSmsButton() {
        // The phone length and a pending countdown decide enablement; the isSmsCodeSent branch
        // leaves the button disabled just like the final branch.
        if (phoneEdit.getText().length() == 11 && !isSmsCodeSent) {
            smsCodeButton.setEnabled(true);
            smsCodeButton.setClickable(true);
        } else if (isSmsCodeSent) {
            smsCodeButton.setEnabled(false);
            smsCodeButton.setClickable(false);
        } else {
            smsCodeButton.setEnabled(false);
            smsCodeButton.setClickable(false);
        }
    }

    private void logAction(long code) {
        ActionLogStarter.log(code);
    }

    /**
     * Reads the current field text rather than phoneNumber, so the log reflects what is typed even
     * before validation.
     */
    private void logActionWithPhone(long code) {
        String phone = phoneEdit.getText().toString().trim();
        ActionLogBuilder.create(code)
                .setPhone(phone)
                .send();

    }

    /**
     * A no-op base class, so the watchers above override only onTextChanged.
     */
    private static class EmptyTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * 初始化页面中所有的View及相关事件
     */
    private void initViews(View view) {
        shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loginsdk_shake);
        phoneEdit = view.findViewById(R.id.edt_phone);
        smsCodeEdit = view.findViewById(R.id.edt_sms_code);
        passwordEdit = view.findViewById(R.id.edt_password);
        // The done key submits whether or not the register button is enabled; returning false
        // leaves the action for further handling.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    doRegister();
                }
                return false;
            }
        });
        passwordEdit.setHint(StringResolver.resolve("pwdInput"));
        passwordTipView = view.findViewById(R.id.password_input_tip);
        passwordTipView.setText(StringResolver.resolve("pwdTip"));
        smsCodeButton = view.findViewById(R.id.btn_sms_code);
        extraUserNameLayout = view.findViewById(R.id.layout_extra_user_name);
        userNameEdit = extraUserNameLayout.findViewById(R.id.edt_user_name);
        registerButton = view.findViewById(R.id.btn_register);
        registerButton.setText(StringResolver.resolve("RegBtn"));
        registerLabel = view.findViewById(R.id.phone_register_label);
        titleView = view.findViewById(R.id.title);
        passwordToggle = view.findViewById(R.id.login_pass_toggle);
        // 不隐藏密码
        passwordToggle.setChecked(true);
        // Checked means plain text. Each toggle keeps the cursor at the end of the text and logs
        // the new visibility.
        passwordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                logActionWithPhone(10133L);
                if (isChecked) {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                passwordEdit.setSelection(passwordEdit.getText().length());
                LoginActionLog.writeClientLog(getActivity(), "allpage", isChecked ? "passwordshow" : "passwordhide", LoginSetting.appId);
            }
        });
        passwordEdit.setClearClickListener(new LoginAutoClearEditView.OnClickClearListener() {
            @Override
            public void onClick(String text) {
                logAction(10138L);
            }
        });
        smsCodeButton.setOnClickListener(this);
        // Starts unclickable; updateSmsButton below and phoneWatcher decide its state afterwards.
        smsCodeButton.setClickable(false);
        registerButton.setOnClickListener(this);
        // The updateRegisterButton call just after this overrides it, leaving the button disabled
        // while the fields are empty.
        registerButton.setClickable(true);
        phoneEdit.requestFocus();
        updateRegisterButton();

        //请求动画加载
        loadingView = view.findViewById(R.id.request_loading);
        loadingView.setOnButClickListener(null);
        // The watchers are attached after the initial button updates and removed in onDestroyView.
        phoneEdit.addTextChangedListener(phoneWatcher);
        smsCodeEdit.addTextChangedListener(inputWatcher);
        passwordEdit.addTextChangedListener(inputWatcher);
        updateSmsButton();
        loadingDialog = new RequestLoadingDialog(getActivity());
        loadingDialog.setOnButClickListener(loadingButtonListener);
        loadingDialog.setBackListener(backListener);
        String cityType = getArguments() != null ? getArguments().getString("city_type") : null;
        // The logo id is -1 without arguments and 0 when the bundle lacks the key; only the abroad
        // city type uses it.
        int logoId = getArguments() != null ? getArguments().getInt("com.dortefen:loginsdk:logo_res") : -1;
        if ("abroad".equalsIgnoreCase(cityType)) {
            RegisterGuideEntry registerGuide = new RegisterGuideEntry(logoId);
            registerGuide.attach(view, R.id.abroad_view_holder, null);
        }
        // The default typeface and plain-text transformation match the checked state the toggle
        // starts in.
        passwordEdit.setTypeface(Typeface.DEFAULT);
        passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }


    /**
     * 初始化标题Bar
     */
    private void initTitleBar(View view) {
        ImageButton closeButton = view.findViewById(R.id.title_left_btn);            //关闭按钮
        closeButton.setOnClickListener(this);
        TextView title = view.findViewById(R.id.title);
        // The title text is set but stays hidden.
        title.setVisibility(View.INVISIBLE);
        title.setText("手机号注册");
        titleText = title;
        titleRightButton = view.findViewById(R.id.title_right_btn);
        titleRightButton.setText(R.string.login_manager_btn_text);
        titleRightButton.setVisibility(View.VISIBLE);
        titleRightButton.setOnClickListener(this);
    }


    /**
     * 注册点击的统计项
     *
     * @param type 用户操作类型
     */
    private void logRegisterAction(String type) {
        ActionLogBuilder.create(10241L)
                .addParam("page", "register")
                .addParam("action", type)
                .send();
    }

    /**
     * 退出注册页面
     */
    private void exit() {
        // Notifies the register presenter before finishing, and skips finish when the activity is
        // already finishing.
        logAction(10134L);
        LoginActionLog.writeClientLog(getActivity(), "loginregister", "close", LoginSetting.appId);
        if (phoneRegisterPresenter != null) {
            phoneRegisterPresenter.onExit();
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    private void initProtocol() {
        // 登录/注册区域
        followKeyboardController = new FollowKeyboardProtocolController(
                getActivity(), getArguments(), LoginProtocolController.REGISTER_TIPS);
        // The toast is shown at most once per pending flag, because the flag is cleared right after.
        if (LoginSetting.isGuestMode() && LoginSetting.isPrivacyToastPending()) {
            ToastUtil.show(R.string.loginsdk_login_page_toast);
            LoginSetting.setPrivacyToastPending(false);
        }
    }
}

/*
 * onCreate reads the launching Request and chooses the starting mode; onViewCreated wires every
 * button to onClick and prefills the phone field. There are three login paths. The SMS path asks
 * PhoneCodeSenderPresenter for a code and, on success, hands the phone and the returned code
 * details to VerifyCodeActivity. The account path registers accountListener with UserCenter and
 * finishes the activity on success. The third-party path goes through ThirdManager. Only the
 * account and third-party paths set loggedIn, and onBack reports a cancel only while it is false.
 * onLoading and onLoadFinished only switch the loading view.
 */
package com.dortefen.loginsdk.activity.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dortefen.loginsdk.R;
import com.dortefen.loginsdk.activity.IPageAction;
import com.dortefen.loginsdk.external.OnBackListener;
import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.login.PhoneCodeSenderPresenter;
import com.dortefen.loginsdk.model.LoginSDKBeanParser;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.UserCenter;
import com.dortefen.loginsdk.model.VerifyMsgBean;
import com.dortefen.loginsdk.mvp.UIAction;
import com.dortefen.loginsdk.thirdapi.IThirdLoginCallback;
import com.dortefen.loginsdk.thirdapi.ThirdManager;
import com.dortefen.loginsdk.thirdapi.wxauth.WXAuth;
import com.dortefen.loginsdk.userinfo.UserInfoStore;
import com.dortefen.loginsdk.utils.ContentChecker;
import com.dortefen.loginsdk.utils.ErrorCode;
import com.dortefen.loginsdk.utils.NetworkUtil;
import com.dortefen.loginsdk.utils.ToastUtil;
import com.dortefen.loginsdk.views.LoginAutoClearEditView;
import com.dortefen.loginsdk.views.base.RequestLoadingView;

/**
 * The login page: phone and SMS code (the code is typed on the verify-code page), or account and
 * password (operate 33 and 35 open in that mode); WeChat login when it is available.
 */
public class LoginNewFragment extends Fragment implements View.OnClickListener, OnBackListener, IPageAction {

    private LoginAutoClearEditView phoneEdit;
    private LoginAutoClearEditView userNameEdit;
    private LoginAutoClearEditView passwordEdit;
    private View phonePanel;
    private View accountPanel;
    private TextView switchView;
    private RequestLoadingView loadingView;
    /**
     * When true, the account and password panel shows. The switch link toggles it, and it starts
     * true for operate 33 or 35.
     */
    private boolean accountMode;
    /**
     * Set only by a successful account or third-party login, so onBack does not report a cancel
     * after a success.
     */
    private boolean loggedIn;
    private PhoneCodeSenderPresenter codeSender;
    private Request request;

    private final UserCenter.DoRequestListener accountListener = new UserCenter.DoRequestListener() {
        @Override
        public void doRequestSuccess(PassportCommonBean bean) {
            // In every outcome the listener unregisters itself first, so one registration serves
            // one attempt; onClick registers it again before each try.
            UserCenter.getUserInstance().cancelDoRequestListener(this, "login");
            loggedIn = true;
            // Records the login type as 35 before the result is reported.
            UserInfoStore.setLoginType(35);
            LoginReporter.reportLoginResult(0, true, bean.getMsg(), LoginSDKBeanParser.getLoginSDKBean(bean, request));
            onLoadFinished();
            // The activity is finished only if it is still live, since the answer may arrive after
            // the user has left.
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().finish();
            }
        }

        @Override
        public void doRequestWrong(PassportCommonBean bean) {
            UserCenter.getUserInstance().cancelDoRequestListener(this, "login");
            // A null bean falls back to the message for -101; the exception path below uses -110
            // instead.
            String msg = bean != null ? bean.getMsg() : ErrorCode.getErrorMsg(-101);
            LoginReporter.reportLoginResult(0, false, msg, LoginSDKBeanParser.getLoginSDKBean(bean, request));
            onLoadFinished();
            ToastUtil.show(msg);
        }

        @Override
        public void doRequestWithException(Exception e) {
            UserCenter.getUserInstance().cancelDoRequestListener(this, "login");
            String msg = ErrorCode.getErrorMsg(-110);
            LoginReporter.reportLoginResult(0, false, msg, LoginSDKBeanParser.getLoginSDKBean(null, request));
            onLoadFinished();
            ToastUtil.show(msg);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an activity, an empty Request from the builder is used, so the later getOperate
        // and getParams calls have an object to read.
        request = getActivity() != null ? LoginReporter.parseRequest(getActivity().getIntent()) : new Request.Builder().create();
        accountMode = request.getOperate() == 33 || request.getOperate() == 35;
        codeSender = new PhoneCodeSenderPresenter(getActivity());
        // attach(this) links the presenter to this fragment, and onDestroy detaches it.
        codeSender.attach(this);
        codeSender.addSMSCodeSentAction(new UIAction<Pair<Boolean, VerifyMsgBean>>() {
            @Override
            public void onUpdateUIElements(Pair<Boolean, VerifyMsgBean> result) {
                // The loading state is cleared before the activity check, so it ends even when the
                // page is going away.
                onLoadFinished();
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (result.first && result.second != null) {
                    VerifyMsgBean bean = result.second;
                    // The phone is read from the field again when the answer arrives, so an edit
                    // made while the code was being sent goes to the verify page.
                    VerifyCodeActivity.start(getActivity(), phoneEdit.getText().toString().trim(), bean.getSmsCodeType(),
                            bean.getTokenCode(), bean.getLabel(), bean.getCountdownTime(), true, bean.getSmsCodeLength(), request);
                } else {
                    // A failed send that returns no bean shows the generic network message.
                    ToastUtil.show(result.second != null ? result.second.getMsg() : getString(R.string.network_login_unuseable));
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.loginsdk_login_new_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.title_left_btn).setOnClickListener(this);
        Button register = view.findViewById(R.id.title_right_btn);
        register.setText(R.string.register_text);
        register.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.login_user_title);
        phoneEdit = view.findViewById(R.id.edt_phone);
        userNameEdit = view.findViewById(R.id.edt_user_name);
        passwordEdit = view.findViewById(R.id.edt_password);
        phonePanel = view.findViewById(R.id.phoneLogin);
        accountPanel = view.findViewById(R.id.accountLogin);
        switchView = view.findViewById(R.id.switch_account);
        switchView.setOnClickListener(this);
        loadingView = view.findViewById(R.id.request_loading);
        loadingView.setOnButClickListener(null);
        view.findViewById(R.id.btn_sms_code).setOnClickListener(this);
        view.findViewById(R.id.login_login_button).setOnClickListener(this);
        View wx = view.findViewById(R.id.wx_login_icon);
        wx.setOnClickListener(this);
        view.findViewById(R.id.thrid_pannel).setVisibility(WXAuth.isInject() ? View.VISIBLE : View.GONE);
        String phone = request.getParams().getString("com.dortefen:loginsdk:phone_number");
        // A phone number passed in the request takes priority; otherwise the remembered phone is
        // prefilled.
        phoneEdit.setText(!TextUtils.isEmpty(phone) ? phone : UserInfoStore.getRememberPhone());
        // The panels are set here because onCreate only set the flag, before the views existed.
        updateMode();
    }

    private void updateMode() {
        phonePanel.setVisibility(accountMode ? View.GONE : View.VISIBLE);
        accountPanel.setVisibility(accountMode ? View.VISIBLE : View.GONE);
        switchView.setText(accountMode ? "手机验证码登录" : "账号密码登录");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_btn) {
            // The title back button reports a cancel through onBack, then closes the activity
            // itself, because onBack returns false.
            onBack();
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else if (id == R.id.title_right_btn) {
            // Register works only when the host is UserAccountFragmentActivity; in any other host
            // the click does nothing.
            if (getActivity() instanceof UserAccountFragmentActivity) {
                ((UserAccountFragmentActivity) getActivity()).replaceFragment(UserAccountFragmentActivity.TAG_REGISTER);
            }
        } else if (id == R.id.switch_account) {
            accountMode = !accountMode;
            updateMode();
        } else if (id == R.id.btn_sms_code) {
            String phone = phoneEdit.getText().toString().trim();
            if (!ContentChecker.isPhoneValid(getActivity(), phone)) {
                return;
            }
            if (!NetworkUtil.isNetworkAvailable()) {
                ToastUtil.show(R.string.net_unavailable_exception_msg);
                return;
            }
            onLoading();
            // The second argument is the code type sent with the request: this page sends "0", and
            // the password reset page sends "2".
            codeSender.requestPhoneCode(phone, "0");
        } else if (id == R.id.login_login_button) {
            String userName = userNameEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString();
            if (!ContentChecker.isUserNameAndPasswordValid(getActivity(), userName, password)) {
                return;
            }
            if (!NetworkUtil.isNetworkAvailable()) {
                ToastUtil.show(R.string.net_unavailable_exception_msg);
                return;
            }
            // Unlike onLoading, the account login shows a waiting text on the loading view.
            loadingView.stateToLoading(getString(R.string.login_wait_alert));
            // The listener is registered before the request starts, so it is in place before any
            // answer can arrive.
            UserCenter.getUserInstance().registLoginRequestListener(accountListener);
            UserCenter.getUserInstance().loginByAccount(userName, password);
        } else if (id == R.id.wx_login_icon) {
            onLoading();
            // ThirdManager gets a new request with only operate 11 set, not this page's request.
            ThirdManager.getInstance().handleThirdRequest(new Request.Builder().setOperate(11).create(), new IThirdLoginCallback() {
                @Override
                public void onFinish(boolean result, String errorMessage) {
                    onLoadFinished();
                    if (!result) {
                        ToastUtil.show(errorMessage);
                    } else if (getActivity() != null) {
                        // loggedIn is set before finish, so a later onBack does not report a
                        // cancel.
                        loggedIn = true;
                        getActivity().finish();
                    }
                }
            });
        }
    }

    /**
     * Leaving without a login reports it as cancelled.
     */
    @Override
    public boolean onBack() {
        if (!loggedIn) {
            LoginReporter.reportLoginCancel(ErrorCode.getErrorMsg(-126), request);
        }
        // Returning false lets the host continue with its own back handling.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the account listener when the page is destroyed while a login is still running;
        // after a finished attempt the listener has already removed itself.
        UserCenter.getUserInstance().cancelDoRequestListener(accountListener, "login");
        if (codeSender != null) {
            codeSender.detach();
        }
    }

    @Override
    public void onLoadFinished() {
        // Guards calls that arrive before onViewCreated has set the loading view.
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
}

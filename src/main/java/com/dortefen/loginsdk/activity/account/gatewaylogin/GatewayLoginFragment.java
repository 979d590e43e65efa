/*
 * Logs the user in with the phone number obtained from the network gateway. onCreate reads display
 * switches from the launching request and attaches a GatewayLoginPresenter, whose registered
 * UIAction handles the login result. onResume runs the protocol check, and the first prefetch of
 * gateway phone info runs only once that check passes; a usable reply enables the login button. A
 * login tap prefetches again, fetches session data with fetchPhoneInfo and passes it to the
 * presenter. Forbidden or dynamic-login replies redirect to operate 21 and finish the activity;
 * other failures offer a retry dialog.
 */
package com.dortefen.loginsdk.activity.account.gatewaylogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dortefen.loginsdk.R;
import com.dortefen.loginsdk.actionlog.LoginActionLog;
import com.dortefen.loginsdk.activity.IPageAction;
import com.dortefen.loginsdk.alert.AlertBusiness;
import com.dortefen.loginsdk.alert.IDialogCallback;
import com.dortefen.loginsdk.biometric.BiometricPresenter;
import com.dortefen.loginsdk.database.dao.biometric.UserBiometricBean;
import com.dortefen.loginsdk.datastore.BiometricDataStore;
import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.loginsdk.external.OnBackListener;
import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.actionlog.ActionLogBuilder;
import com.dortefen.loginsdk.actionlog.ActionLogStarter;
import com.dortefen.loginsdk.internal.gateway.AccountCache;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.config.StringResolver;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.GatewayLoginPresenter;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.GatewayInfoBean;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.mvp.UIAction;
import com.dortefen.loginsdk.task.callback.ICallback;
import com.dortefen.loginsdk.thirdapi.IThirdLoginCallback;
import com.dortefen.loginsdk.thirdapi.ThirdManager;
import com.dortefen.loginsdk.thirdapi.qqauth.QQAuthClient;
import com.dortefen.loginsdk.thirdapi.weiboauth.WeiboSignInAuth;
import com.dortefen.loginsdk.thirdapi.wxauth.WXAuth;
import com.dortefen.loginsdk.userinfo.UserInfoStore;
import com.dortefen.loginsdk.utils.ErrorCode;
import com.dortefen.loginsdk.utils.FollowKeyboardProtocolController;
import com.dortefen.loginsdk.utils.LoginProtocolController;
import com.dortefen.loginsdk.utils.NetworkUtil;
import com.dortefen.loginsdk.utils.ProtocolDialogHelper;
import com.dortefen.loginsdk.utils.ToastUtil;
import com.dortefen.loginsdk.views.base.RecycleImageView;
import com.dortefen.loginsdk.views.base.RequestLoadingView;
import com.dortefen.loginsdk.views.ProtocolDialog;
import com.dortefen.loginsdk.views.ProxyRegisterDialog;

import java.util.List;

public class GatewayLoginFragment extends Fragment implements View.OnClickListener, OnBackListener, IPageAction {

    private final String TAG = GatewayLoginFragment.class.getName();
    /**
     * Cleared only when a successful login finishes the activity, so onBack calls presenter.onExit
     * only while no login has succeeded.
     */
    private boolean shouldExitOnBack = true;

    private ImageButton titleLeftButton;
    private TextView titleView;
    private Button titleRightButton;

    private TextView securityPhoneView;
    private Button loginButton;
    private RequestLoadingView loadingView;

    private ImageView logoView;
    private int logoRes;
    private boolean isCloseEnable;
    private boolean isLoginRegisterEnable;

    private TextView gatewayTipsView;
    private RecycleImageView qqLoginImg;
    private RecycleImageView sinaLoginImg;
    private RecycleImageView wxLoginImg;
    private boolean isSocialEntranceEnable;
    private View thirdPanel;
    private boolean isAccountSwitchEnable;
    private TextView accountLoginView;
    private View verticalSeparatorLine;
    private boolean isBiometricEnabled; // 是否开启指纹登录
    private View biometricSeparatorLine;
    private TextView biometricLoginView;
    private AlertBusiness alertBusiness = new AlertBusiness();

    /**
     * Cleared after the first prefetch that follows a passed protocol check, so later resumes do
     * not prefetch again; retries go through showErrorDialog instead.
     */
    private boolean shouldPrefetchOnResume = true;
    /**
     * Stays true until ProtocolDialogHelper reports the protocol checked; while it is true, every
     * onResume repeats the check.
     */
    private boolean needProtocolTips = true;
    GatewayLoginPresenter presenter;
    private Request request;
    /**
     * Created in onCreateView and null before then; refreshProtocolState and
     * showProtocolTipsIfNeeded both test for null.
     */
    FollowKeyboardProtocolController protocolController;

    /**
     * 三方登录回调
     */
    private IThirdLoginCallback thirdLoginCallback = new IThirdLoginCallback() {
        // The error toast appears only for a failed login while the host activity is still
        // running, but the loading view is reset in every case.
        @Override
        public void onFinish(boolean result, String errorMessage) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (!result) {
                    ToastUtil.show(errorMessage);
                }
            }
            onLoadFinished();
        }
    };

    private boolean hasPendingRequest = false;

    /**
     * Registered once in onCreate. The presenter's gatewayLogin result arrives here as a pair:
     * first selects the success path, and second carries the server reply, which may be null.
     */
    private void registerLoginAction() {
        presenter.addGatewayLoginAction(new UIAction<Pair<Boolean, PassportCommonBean>>() {
            @Override
            public void onUpdateUIElements(Pair<Boolean, PassportCommonBean> voidBooleanPair) {
                // The result can arrive after the screen has closed; returning here keeps finish
                // and the dialogs from running against a missing or finishing activity.
                if (!isActivityAlive()) {
                    return;
                }

                onLoadFinished();
                // With first true, only a reply whose isSucc is true finishes the screen. Clearing
                // shouldExitOnBack beforehand stops the back callback from calling onExit
                // afterwards.
                if (voidBooleanPair.first) {
                    if (voidBooleanPair.second != null && voidBooleanPair.second.isSucc()) {
                        shouldExitOnBack = false;
                        getActivity().finish();
                    } else {
                        ToastUtil.show(R.string.network_login_unuseable);
                    }
                } else {
                    // A proxy-register reply opens ProxyRegisterDialog with its regToken, and each
                    // dialog step is logged. Confirming only switches the loading view back to
                    // loading.
                    if (voidBooleanPair.second != null && voidBooleanPair.second.isProxyRegister()) {
                        logPageAction("show");
                        new ProxyRegisterDialog(getContext(), voidBooleanPair.second.getRegToken(), new ProxyRegisterDialog.Callback() {
                            @Override
                            public void cancel() {
                                logPageAction("cancel");
                            }

                            @Override
                            public void confirm() {
                                logPageAction("confirm");
                                onLoading();
                            }
                        }).show();

                    } else {
                        if (voidBooleanPair.second != null) {
                            ToastUtil.show(voidBooleanPair.second.getMsg());
                        } else {
                            ToastUtil.show(R.string.network_login_unuseable);
                        }
                    }
                }
            }
        });
    }

    private void refreshProtocolState() {
        if (protocolController != null) {
            // Sets the tick to the logged-in state both ways, so it is unticked again whenever no
            // user is logged in.
            protocolController.setChecked(LoginSetting.isLoggedIn());
        }
    }

    /**
     * Returns true and opens a ProtocolDialog when the agreement is shown but unticked; callers
     * then abort their action. Confirming only ticks the box and does not resume the action, so
     * the user must tap again. The operator type is added only once applyGatewayInfo has stored
     * gatewayInfo.
     */
    private boolean showProtocolTipsIfNeeded() {
        if (protocolController != null && protocolController.isProtocolShown() && !protocolController.isChecked()) {
            Bundle params = new Bundle();
            if (gatewayInfo != null) {
                params.putInt("com.dortefen:loginsdk:gateway_type", gatewayInfo.getOperator());
            }
            new ProtocolDialog(getActivity(), params, LoginProtocolController.GATEWAY_TIPS, new ProtocolDialog.Callback() {
                @Override
                public void confirm() {
                    protocolController.setChecked(true);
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
     * applyGatewayInfo is the only place that enables the login button again after this disables
     * it.
     */
    private void showNoPhoneState() {
        securityPhoneView.setText(getString(R.string.security_tip, "未取到手机号"));
        loginButton.setClickable(false);
        loginButton.setEnabled(false);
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

    /**
     * Always returns false, so the host activity also handles the back press; only the call to
     * presenter.onExit depends on shouldExitOnBack.
     */
    @Override
    public boolean onBack() {
        ActionLogStarter.start(10095L);
        if (shouldExitOnBack && presenter != null) {
            presenter.onExit();
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Two independent chains: the first covers the title buttons, login and the account and
        // phone entries, and the second covers the social and biometric entries. Each view has its
        // own id, so at most one branch runs per click.
        int id = view.getId();
        if (id == R.id.title_left_btn) {
            ActionLogStarter.start(10095L);
            // Unlike onBack, the close button calls onExit whatever shouldExitOnBack holds, and it
            // finishes the activity itself.
            onLoadFinished();
            if (presenter != null) {
                presenter.onExit();
            }
            getActivity().finish();
        } else if (id == R.id.title_right_btn) {
            Bundle bundle = LoginReporter.parseRequest(getActivity() != null ? getActivity().getIntent() : null).getParams();
            // Relaunches with operate 2, using the launching params plus city_type set to abroad.
            bundle.putString("city_type", "abroad");
            Request request = new Request.Builder().setOperate(2).setExtra(bundle).create();
            LoginReporter.launchRequest(getActivity(), request);
        } else if (view.getId() == R.id.gateway_login_button) {
            // The agreement check runs before logging and before the network check, so a tap with
            // an unticked agreement only opens the dialog.
            if (showProtocolTipsIfNeeded()) {
                return;
            }
            ActionLogStarter.start(10089L);

            if (!NetworkUtil.isNetworkAvailable()) {
                ToastUtil.show(R.string.net_unavailable_exception_msg);
                return;
            }
            loadingView.stateToLoading(); //  显示loading动画
            // loginWithGateway prefetches again rather than reusing gatewayInfo, so each tap works
            // on a fresh gateway reply.
            loginWithGateway();
        } else if (view.getId() == R.id.accountLogin) {
            ActionLogStarter.start(10091L);
            startRequestPage(35);
        } else if (view.getId() == R.id.phoneLogin) {
            ActionLogStarter.start(10090L);
            startRequestPage(21);
        }


        if (view.getId() == R.id.wx_login_img) {
            ActionLogStarter.start(10092L);
            LoginActionLog.writeClientLog(getActivity(), "login", "wechat", LoginSetting.appId);
            startThirdLogin(11);
        } else if (view.getId() == R.id.qq_login_img) {
            ActionLogStarter.start(10093L);
            LoginActionLog.writeClientLog(getActivity(), "login", "qq", LoginSetting.appId);
            startThirdLogin(24);
        } else if (view.getId() == R.id.sina_login_img) {
            ActionLogStarter.start(10094L);
            LoginActionLog.writeClientLog(getActivity(), "login", "sina", LoginSetting.appId);
            startThirdLogin(25);
        } else if (view.getId() == R.id.biometric_login) {
            // Uses the params of the request parsed in onCreate; the local variable below shadows
            // that field.
            Bundle bundle = request.getParams();
            Request request = new Request.Builder().setOperate(44)
                    .setExtra(bundle).create();
            LoginReporter.launchRequest(getContext(), request);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            request = LoginReporter.parseRequest(getActivity().getIntent());
        }
        // Without a request or params, every switch keeps its Java default of false or 0, which
        // hides the account, social and biometric entries as well as the register button. When
        // params exist, a missing login-register key defaults to true. The social panel also needs
        // LoginSetting to allow it.
        if (request != null && request.getParams() != null) {
            logoRes = request.getParams().getInt("com.dortefen:loginsdk:logo_res");
            isCloseEnable = request.getParams().getBoolean("com.dortefen:loginsdk:is_close_enable");
            isLoginRegisterEnable = request.getParams().getBoolean("com.dortefen:loginsdk:is_login_register_enable", true);
            isSocialEntranceEnable = request.getParams().getInt("com.dortefen:loginsdk:is_social_entrance_enable") == 1 && LoginSetting.isSocialEntranceAllowed();
            isAccountSwitchEnable = request.getParams().getBoolean("com.dortefen:loginsdk:is_account_login_switch_enable");
            isBiometricEnabled = request.getParams().getInt("com.dortefen:loginsdk:is_show_biometric_login") == 1;
        }
        // The presenter must be attached and the login action registered before any login tap can
        // reach gatewayLogin; onDestroy detaches it.
        presenter = new GatewayLoginPresenter(getActivity());
        presenter.attach(this);
        registerLoginAction();

        ActionLogStarter.start(10088L);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.loginsdk_account_gateway_login_view, container, false);

        bindTitleBar(root);
        // bindViews applies the options and any cached gateway info, so the login button can
        // already be enabled when the view first appears.
        bindViews(root);
        initProtocolController();

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detach();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needProtocolTips) {
            // When the request has no params, a fresh bundle is used so that the gateway type from
            // AccountCache can still be passed to the check.
            Bundle bundle = request.getParams();
            if (bundle == null) {
                bundle = new Bundle();
            }

            bundle.putInt("com.dortefen:loginsdk:gateway_type", AccountCache.getInstance().getGatewayType());
            ProtocolDialogHelper.getInstance().checkProtocol(getActivity(), bundle, LoginProtocolController.GATEWAY_TIPS, new ProtocolDialogHelper.Callback() {
                @Override
                public void onChecked() {
                    needProtocolTips = false;
                    // Only the first passed check starts a prefetch; later passes leave the
                    // current phone state alone.
                    if (shouldPrefetchOnResume) {
                        prefetchGatewayInfo();
                        shouldPrefetchOnResume = false;
                    }
                }
            });
        }
        // Runs on every resume, even while the check is pending, resetting the agreement tick to
        // the logged-in state.
        refreshProtocolState();
    }

    /**
     * Without network, this shows the no-phone state and the retry dialog at once; the dialog's
     * retry button calls back into this method.
     */
    private void prefetchGatewayInfo() {
        if (!NetworkUtil.isNetworkAvailable()) {
            if (isActivityAlive()) {
                showNoPhoneState();
                showErrorDialog(getString(R.string.net_unavailable_exception_msg));
            }
            return;
        }
        loadingView.stateToLoading();

        final long startTime = System.currentTimeMillis();
        LoginClient.prefetchPhoneInfo(new LoginClient.IGatewayCallBack() {
            @Override
            public void onGatewayCallBack(GatewayInfoBean gatewayInfoBean) {
                // Elapsed time is reported under init before the reply is judged, so failed
                // replies are timed as well.
                AccountCache.reportGatewayTiming(10197L, (System.currentTimeMillis() - startTime), "init", gatewayInfoBean);

                // These checks come before isActivityAlive because each one navigates away and
                // finishes the activity on its own.
                if (handleForbiddenGateway(gatewayInfoBean)) {
                    return;
                }

                if (handleNeedDynamicLogin(gatewayInfoBean)) {
                    return;
                }
                if (!isActivityAlive()) {
                    return;
                }
                onLoadFinished();
                // Only code 0 counts as success; a null reply or any other code leaves the button
                // disabled and offers a retry.
                if (gatewayInfoBean != null && gatewayInfoBean.getCode() == 0) {
                    applyGatewayInfo(gatewayInfoBean);
                } else {
                    showNoPhoneState();
                    showErrorDialog("无法获取到您的手机号");
                }
            }
        });
    }

    /**
     * Every asynchronous callback here calls this before touching views, dialogs or the activity.
     */
    private boolean isActivityAlive() {
        Activity activity = getActivity();
        if (activity == null) {
            LOGGER.d(TAG, "activity == null");
            return false;
        }
        if (activity.isFinishing()) {
            LOGGER.d(TAG, "activity is finishing");
            return false;
        }
        return true;
    }

    public static Fragment createInstance() {
        return new GatewayLoginFragment();
    }


    /**
     * Each social icon is removed when its SDK is not injected, and the whole panel goes when the
     * social switch is off. The biometric entry needs the request switch, a positive
     * open-biometric count and device support; otherwise the entry and its separator are hidden.
     */
    private void applyLoginOptions() {
        logoView.setImageResource(logoRes);
        if (!isLoginRegisterEnable) {
            titleRightButton.setVisibility(View.INVISIBLE);
        }
        if (!QQAuthClient.isInject()) {
            qqLoginImg.setVisibility(View.GONE);
        }
        if (!WXAuth.isInject()) {
            wxLoginImg.setVisibility(View.GONE);
        }
        if (!WeiboSignInAuth.isInject()) {
            sinaLoginImg.setVisibility(View.GONE);
        }

        if (!isSocialEntranceEnable) {
            thirdPanel.setVisibility(View.GONE);
        }

        if (!isAccountSwitchEnable) {
            accountLoginView.setVisibility(View.GONE);
            verticalSeparatorLine.setVisibility(View.GONE);
        }

        if (isBiometricEnabled && UserInfoStore.getOpenBiometricCount() > 0 && BiometricPresenter.isCanDoBiometric()) {
            try {
                BiometricDataStore.getInstance().queryBiometrics(1, false, 1, new ICallback<List<UserBiometricBean>>() {
                    @Override
                    public void call(List<UserBiometricBean> userBiometricBeans) {
                        // A null or empty result leaves the label as defined in the layout.
                        if (userBiometricBeans == null || userBiometricBeans.size() <= 0) {
                            return;
                        }
                        UserBiometricBean bean = userBiometricBeans.get(0);
                        if (bean != null) {
                            String text;
                            // Type 2 gets the face ID label; any other type gets the fingerprint
                            // label.
                            if (bean.getBiometricType() == 2) {
                                text = "面容ID登录";
                            } else {
                                text = "指纹登录";
                            }
                            biometricLoginView.setText(text);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            biometricSeparatorLine.setVisibility(View.GONE);
            biometricLoginView.setVisibility(View.GONE);
        }

    }


    /**
     * The login button starts disabled. applyLoginOptions and applyGatewayInfo run only after
     * every view they touch has been assigned, since calling them earlier would reach null fields.
     */
    private void bindViews(View root) {
        securityPhoneView = root.findViewById(R.id.security_phone);
        loginButton = root.findViewById(R.id.gateway_login_button);
        loginButton.setOnClickListener(this);
        loginButton.setClickable(false);
        loginButton.setEnabled(false);
        loginButton.setText(StringResolver.resolve("GateWayLoginBtn"));
        loadingView = root.findViewById(R.id.request_loading);
        loadingView.setOnButClickListener(null);

        logoView = root.findViewById(R.id.login_sdk_logo);
        accountLoginView = root.findViewById(R.id.accountLogin);
        accountLoginView.setOnClickListener(this);
        root.findViewById(R.id.phoneLogin).setOnClickListener(this);
        qqLoginImg = root.findViewById(R.id.qq_login_img);
        sinaLoginImg = root.findViewById(R.id.sina_login_img);
        wxLoginImg = root.findViewById(R.id.wx_login_img);

        thirdPanel = root.findViewById(R.id.thrid_pannel);
        verticalSeparatorLine = root.findViewById(R.id.vertical_seperator_line);
        qqLoginImg.setOnClickListener(this);
        sinaLoginImg.setOnClickListener(this);
        wxLoginImg.setOnClickListener(this);
        biometricSeparatorLine = root.findViewById(R.id.biometric_seperator_line);
        biometricLoginView = root.findViewById(R.id.biometric_login);
        biometricLoginView.setOnClickListener(this);

        applyLoginOptions();
        applyGatewayInfo(AccountCache.getInstance().getGatewayInfo());

        gatewayTipsView = root.findViewById(R.id.gateway_tips);
        String protocolPlantText = StringResolver.resolve("GatewayProtocol");
        TextUtils.isEmpty(protocolPlantText);
    }

    private void bindTitleBar(View root) {
        titleLeftButton = root.findViewById(R.id.title_left_btn);
        titleLeftButton.setOnClickListener(this);
        TextView titleText = root.findViewById(R.id.title);
        // The title text is set but stays hidden. The register button on the right is shown here
        // and hidden later only by applyLoginOptions.
        titleText.setVisibility(View.GONE);
        titleText.setText(R.string.login_user_title);
        titleView = titleText;

        titleRightButton = root.findViewById(R.id.title_right_btn);
        titleRightButton.setText(R.string.register_text);
        titleRightButton.setVisibility(View.VISIBLE);
        titleRightButton.setOnClickListener(this);
    }

    /**
     * Two gateway calls in sequence: prefetchPhoneInfo refreshes the phone info and is timed under
     * login, then fetchPhoneInfo on that bean returns the session id and data passed to
     * presenter.gatewayLogin. The presenter's answer comes back through the UIAction registered in
     * onCreate.
     */
    private void loginWithGateway() {
        final long startTime = System.currentTimeMillis();
        LoginClient.prefetchPhoneInfo(new LoginClient.IGatewayCallBack() {
            @Override
            public void onGatewayCallBack(final GatewayInfoBean gatewayInfoBean) {

                AccountCache.reportGatewayTiming(10197L, (System.currentTimeMillis() - startTime), "login", gatewayInfoBean);

                // A null prefetch reply gives operator 0.
                final int operator = gatewayInfoBean != null ? gatewayInfoBean.getOperator() : 0;
                if (handleForbiddenGateway(gatewayInfoBean)) {
                    return;
                }
                if (handleNeedDynamicLogin(gatewayInfoBean)) {
                    return;
                }
                if (!isActivityAlive()) {
                    return;
                }
                if (!(gatewayInfoBean != null && gatewayInfoBean.getCode() == 0)) {
                    if (!isActivityAlive()) {
                        return;
                    }
                    onLoadFinished();
                    showNoPhoneState();
                    showErrorDialog("无法获取到您的手机号");
                    return;
                }

                applyGatewayInfo(gatewayInfoBean);
                LoginClient.fetchPhoneInfo(gatewayInfoBean, new LoginClient.IGatewayCallBack() {
                    @Override
                    public void onGatewayCallBack(GatewayInfoBean callBackBean) {
                        if (handleNeedDynamicLogin(callBackBean)) {
                            return;
                        }

                        if (callBackBean != null && callBackBean.getCode() == 0) {
                            // The prefetch operator wins, and the fetch reply's operator is used
                            // only when the prefetch gave 0. Example: prefetch 0 and fetch 3 gives
                            // 3; prefetch 1 and fetch 3 gives 1.
                            int op = operator;
                            if (operator == 0 && callBackBean.getOperator() != 0) {
                                op = callBackBean.getOperator();
                            }
                            presenter.gatewayLogin(callBackBean.getSessionId(), callBackBean.getData(), op);
                        } else {
                            // The loading state is reset only on this failure path; on success it
                            // stays until the UIAction calls onLoadFinished.
                            onLoadFinished();
                            showErrorDialog(ErrorCode.getErrorMsg(-124));
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns false for a null or non-forbidden reply. Otherwise it toasts, launches operate 21
     * (the same request as the phoneLogin entry), finishes the activity and returns true, after
     * which callers must stop handling the reply.
     */
    private boolean handleForbiddenGateway(GatewayInfoBean gatewayInfoBean) {
        if (gatewayInfoBean == null || !gatewayInfoBean.hasForbid()) {
            return false;
        }
        ToastUtil.show("一键登录服务异常，请使用手机验证码登录");
        startRequestPage(21);
        if (getActivity() != null) {
            getActivity().finish();
        }
        return true;
    }

    /**
     * When the fragment is detached, a null intent is passed to parseRequest.
     */
    private void startRequestPage(int type) {
        Activity activity = getActivity();
        Intent intent = activity != null ? activity.getIntent() : null;
        Bundle bundle = LoginReporter.parseRequest(intent).getParams();
        Request request = new Request.Builder().setOperate(type).setExtra(bundle).create();
        LoginReporter.launchRequest(getActivity(), request);
    }

    private void logPageAction(String action) {
        ActionLogBuilder.create(10241L)
                .addParam("page", "gateway")
                .addParam("action", action)
                .send();
    }

    /**
     * Same agreement and network checks as the login button. The request carries only the operate
     * code and none of the launching params, and the waiting loader stays until thirdLoginCallback
     * resets it.
     */
    private void startThirdLogin(int operate) {
        if (showProtocolTipsIfNeeded()) {
            return;
        }

        if (!NetworkUtil.isNetworkAvailable()) {
            ToastUtil.show(R.string.net_unavailable_exception_msg);
            return;
        }
        // 执行第三方登录
        Request request = new Request.Builder().setOperate(operate).create();
        loadingView.stateToLoading(getString(R.string.login_wait_alert)); //  显示loading动画
        ThirdManager.getInstance().handleThirdRequest(request, thirdLoginCallback);
    }

    /**
     * Same redirect as handleForbiddenGateway, but triggered by needJumpPhoneDynamicLogin; it is
     * checked on both the prefetch reply and the fetch reply.
     */
    private boolean handleNeedDynamicLogin(GatewayInfoBean gatewayInfoBean) {
        if (gatewayInfoBean == null || !gatewayInfoBean.needJumpPhoneDynamicLogin()) {
            return false;
        }
        ToastUtil.show("本机号码获取失败，请使用验证码登录");
        startRequestPage(21);
        if (getActivity() != null) {
            getActivity().finish();
        }
        return true;
    }

    private void showErrorDialog(String errMsg) {
        if (alertBusiness == null) {
            return;
        }
        if (!isActivityAlive()) {
            return;
        }
        // 弹出错误弹框提示
        alertBusiness.showDialog(getActivity(), "提示", errMsg,
                "再试一次", "更换登录方式", new IDialogCallback() {
                    @Override
                    public void onBackClick() {
                    }

                    @Override
                    public void onNegativeBtnClick() {
                        startRequestPage(21);
                    }

                    @Override
                    public void onPositiveBtnClick() {
                        prefetchGatewayInfo();
                    }
                });
    }

    private void initProtocolController() {
        // The arguments are the params bundle set by GatewayLoginActivity. The privacy toast shows
        // only in guest mode while it is pending, and clearing the flag keeps later screens from
        // repeating it.
        protocolController = new FollowKeyboardProtocolController(getActivity(), getArguments(), LoginProtocolController.GATEWAY_TIPS);
        if (LoginSetting.isGuestMode() && LoginSetting.isPrivacyToastPending()) {
            ToastUtil.show(R.string.loginsdk_login_page_toast);
            LoginSetting.setPrivacyToastPending(false);
        }
    }

    /**
     * Only code-0 beans are accepted: the bean is stored for the protocol dialog, the phone is
     * shown and login is enabled. Called with the AccountCache bean from bindViews and with each
     * fresh reply.
     */
    private void applyGatewayInfo(GatewayInfoBean gatewayInfoBean) {
        if (gatewayInfoBean != null && gatewayInfoBean.getCode() == 0) {
            gatewayInfo = gatewayInfoBean;
            securityPhoneView.setText(getString(R.string.security_tip, gatewayInfoBean.getPhone()));
            loginButton.setClickable(true);
            loginButton.setEnabled(true);
            Bundle bundle = request.getParams();
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putInt("com.dortefen:loginsdk:gateway_type", gatewayInfoBean.getOperator());
            // Any operator other than 1, 2 or 3 falls back to the no-phone state, which disables
            // the button again while gatewayInfo stays set. Example: with operator 4 the phone is
            // shown first and then replaced.
            if (gatewayInfoBean.getOperator() != 2 && gatewayInfoBean.getOperator() != 3 && gatewayInfoBean.getOperator() != 1) {
                showNoPhoneState();
                LOGGER.d(TAG, "refreshProtocol:refreshProtocol : " + gatewayInfoBean.getOperator());
            }
        } else {
            LOGGER.d(TAG, "refreshProtocol:GatewayLoginBean is null");
            showNoPhoneState();
        }
    }

    /**
     * Null until applyGatewayInfo accepts a code-0 bean; showProtocolTipsIfNeeded reads its
     * operator.
     */
    private GatewayInfoBean gatewayInfo;
}

/*
 * Shows the biometric login page: it lists the biometric users stored on the device, lets the user
 * pick or remove one, and starts biometric login for the current one, with social login,
 * registration and another login page as other ways out. onCreate reads the launch Request, binds
 * the views, creates the BiometricPresenter, registers the dialog and result callbacks on it, and
 * then loads users from BiometricDataStore; the first user loaded becomes the current one. A login
 * tap checks protocol consent, shows the loading view and hands the current user to the presenter.
 * The result comes back through a UIAction that either finishes the page or counts the failure,
 * reloads users, or jumps to another login page. The jump guard and the fail counter are shared by
 * these paths and are reset in onResume.
 */
package com.dortefen.loginsdk.biometric.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortefen.loginsdk.R;
import com.dortefen.loginsdk.actionlog.LoginActionLog;
import com.dortefen.loginsdk.activity.IPageAction;
import com.dortefen.loginsdk.activity.account.UserLoginBaseActivity;
import com.dortefen.loginsdk.biometric.BiometricCloser;
import com.dortefen.loginsdk.biometric.BiometricDialogListener;
import com.dortefen.loginsdk.biometric.BiometricPresenter;
import com.dortefen.loginsdk.database.dao.biometric.UserBiometricBean;
import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.actionlog.ActionLogBuilder;
import com.dortefen.loginsdk.actionlog.ActionLogStarter;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.internal.gateway.AccountCache;
import com.dortefen.loginsdk.datastore.BiometricDataStore;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.mvp.UIAction;
import com.dortefen.loginsdk.task.callback.ICallback;
import com.dortefen.loginsdk.thirdapi.IThirdLoginCallback;
import com.dortefen.loginsdk.thirdapi.ThirdManager;
import com.dortefen.loginsdk.thirdapi.qqauth.QQAuthClient;
import com.dortefen.loginsdk.thirdapi.weiboauth.WeiboSignInAuth;
import com.dortefen.loginsdk.thirdapi.wxauth.WXAuth;
import com.dortefen.loginsdk.userinfo.UserInfoStore;
import com.dortefen.loginsdk.utils.BiometricErrorCode;
import com.dortefen.loginsdk.utils.DeviceUtils;
import com.dortefen.loginsdk.utils.FollowKeyboardProtocolController;
import com.dortefen.loginsdk.utils.LoginProtocolController;
import com.dortefen.loginsdk.utils.NetworkUtil;
import com.dortefen.loginsdk.utils.ProtocolDialogHelper;
import com.dortefen.loginsdk.config.StringResolver;
import com.dortefen.loginsdk.utils.ToastUtil;
import com.dortefen.loginsdk.views.base.RecycleImageView;
import com.dortefen.loginsdk.views.base.RequestLoadingView;
import com.dortefen.loginsdk.views.ProtocolDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 指纹登录页面
 */
public class BiometricLoginActivity extends UserLoginBaseActivity implements View.OnClickListener, IPageAction {

    private static final String TAG = "BiometricLoginActivity";

    // 标题栏左侧按钮
    private ImageButton mTitleLeftBtn;
    // 标题内容
    private TextView mTitle;
    // 标题栏右侧按钮
    private Button mRegisterBtn;
    /**
     * Its tag holds the last UP or DOWN state set by updateArrowState, and onClick reads that tag
     * to decide whether to open or close the list.
     */
    private ImageView mAccountArrow;
    private TextView mAccountView;
    private ListView mUserList;
    /**
     * Backing list for the dropdown, in the same order as the adapter's copy, so adapter positions
     * index straight into it; loadUsers replaces its contents and onItemRemove removes from it.
     */
    private ArrayList<UserBiometricBean> mBiometricUsers = new ArrayList<>();
    private Button mBiometricLoinButton;
    private TextView mSwitchAccountView;
    private ImageView mLogoImageView;
    /**
     * Parsed from the launch intent; its params bundle is reused as the extras for the register
     * and switch-login requests.
     */
    private Request mRequest;
    private RecycleImageView mWXImageView;
    private RecycleImageView mQQImageView;
    private RecycleImageView mSinaImageView;
    private BiometricPresenter mPresenter;
    // 用户列表选择的指纹用户数据
    private UserBiometricBean mCurrentBiometricUser;
    private UserListAdapter mUserAdapter;
    // 验证指纹失败计数
    private int mFailCount = 0;
    // 防止重复跳转到其他登录方式
    private boolean hasJump = false;
    /**
     * Set once a user has been handed to the presenter for verification and never cleared here;
     * onDestroy uses it to cancel pending biometric work.
     */
    private boolean isVerify = false;
    private RequestLoadingView mRequestLoadingView;
    // 页面 logo 资源 id
    private int mLogoId;
    private boolean mIsShowLoginRegister;
    private boolean mIsShowSocial;

    private View mThirdPannel;
    private FollowKeyboardProtocolController mKeyboardController;

    /**
     * Shows the error text only for a failed result on a page that is still alive, and always
     * returns the loading view to normal.
     */
    private IThirdLoginCallback mThirdLoginCallback = new IThirdLoginCallback() {
        @Override
        public void onFinish(boolean success, String errMsg) {
            if (!isFinishing() && !success) {
                ToastUtil.show(errMsg);
            }
            onLoadFinished();
        }
    };

    /**
     * Called from onResume, so the protocol box comes back ticked whenever LoginSetting reports a
     * logged-in state.
     */
    private void syncProtocolStatus() {
        if (mKeyboardController != null) {
            mKeyboardController.setProtocolChecked(LoginSetting.isLoggedIn());
        }
    }

    /**
     * 显示登录协议对话框（如果需要）
     * @return true-显示了对话框；false-不需要显示对话框
     */
    private boolean showLoginTipsIfNeeded() {
        // The dialog appears only when the protocol area is visible and not yet ticked. Confirming
        // it only ticks the box and does not resume the action, so the user has to tap again;
        // callers return early on true.
        if (mKeyboardController != null && mKeyboardController.isProtocolShown() && !mKeyboardController.isProtocolChecked()) {
            Bundle bundle = new Bundle();
            ProtocolDialog tipsDialog = new ProtocolDialog(this, bundle, LoginProtocolController.LOGIN_TIPS, new ProtocolDialog.ConfirmListener() {
                @Override
                public void confirm() {
                    mKeyboardController.setProtocolChecked(true);
                }

                @Override
                public void cancel() {
                    // Do nothing
                }
            });
            tipsDialog.show();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Routes the back key through exitPage so it logs and calls the presenter's onExit just as
        // the title's left button does.
        exitPage();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Each social icon logs, then passes its operate code (11, 24 or
        // 25) to onThirdLoginClick, which maps it to a second log id.
        if (v.getId() == R.id.wx_login_icon) {
            logAction(10121L);
            LoginActionLog.writeClientLog("login", "wechat", LoginSetting.appId);
            onThirdLoginClick(11);
        } else if (v.getId() == R.id.qq_login_icon) {
            logAction(10122L);
            LoginActionLog.writeClientLog("login", "qq", LoginSetting.appId);
            onThirdLoginClick(24);
        } else if (v.getId() == R.id.sina_login_icon) {
            logAction(10123L);
            LoginActionLog.writeClientLog("login", "sina", LoginSetting.appId);
            onThirdLoginClick(25);
        } else if (v.getId() == R.id.title_left_btn) {
            exitPage();
        } else if (v.getId() == R.id.title_right_btn) {
            logAction(10124L);
            LoginActionLog.writeClientLog("login", "register", LoginSetting.appId);
            startRegisterRequest();
        } else if (v.getId() == R.id.user_close) {
            // UP means the list is open, so this toggles it closed. A missing tag casts to null
            // and falls into the else branch, which opens the list.
            if (ArrowState.UP == (ArrowState) v.getTag()) {
                updateArrowState(ArrowState.DOWN);
                mUserList.setVisibility(View.GONE);
            } else {
                updateArrowState(ArrowState.UP);
                mUserList.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.biometric_login_button) {
            startBiometricLogin();
        } else if (v.getId() == R.id.switch_account) {
            // Clears the loading view before jumping; switchToOtherLogin does nothing if a jump
            // already happened since the last onResume.
            onLoadFinished();
            switchToOtherLogin();
            if (mCurrentBiometricUser != null) {
                logBiometricAction(10215L, mCurrentBiometricUser.getBiometricType());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginsdk_activity_biometric_login);

        mRequest = LoginReporter.parseRequest(getIntent());
        if (mRequest != null && mRequest.getParams() != null) {
            mLogoId = mRequest.getParams().getInt("com.dortefen:loginsdk:logo_res");
            mIsShowLoginRegister = mRequest.getParams().getBoolean("com.dortefen:loginsdk:is_login_register_enable");
            // True only when the request asks for it with the value 1 and LoginSetting also allows
            // it; for example, a value of 1 with the global setting off hides the social panel in
            // refreshView.
            mIsShowSocial = (mRequest.getParams().getInt("com.dortefen:loginsdk:is_social_entrance_enable") == 1) && LoginSetting.isSocialEntranceAllowed();
        }

        // Order matters: the views must exist before initUserList and refreshView touch them, and
        // initKeyboardController's listener uses the logo and title views.
        initViews();
        initUserList();
        refreshView();
        ProtocolDialogHelper.getInstance().bindProtocol(this, mRequest.getParams(), LoginProtocolController.LOGIN_TIPS);
        initKeyboardController();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.detach();
        }
        // Verification is cancelled only if it was started, so a page that never attempted a login
        // leaves the presenter's static tasks alone.
        if (isVerify) {
            BiometricPresenter.cancelBiometricVerify();
            BiometricPresenter.removeBiometricAllTask();
        }
    }

    @Override
    public void onLoadFinished() {
        if (mRequestLoadingView != null) {
            mRequestLoadingView.stateToNormal();
        }
    }

    @Override
    public void onLoading() {
        if (mRequestLoadingView != null) {
            mRequestLoadingView.stateToLoading();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the counter and the guard so that, after returning from another login page, the
        // user gets three fresh attempts and another jump is allowed.
        mFailCount = 0;
        hasJump = false;
        syncProtocolStatus();
    }

    /**
     * 初始化协议弹窗
     */
    private void initKeyboardController() {
        Bundle bundle = new Bundle();
        // When the keyboard is shown the logo is swapped for the text title, and the swap is
        // reversed when it hides; this matches the title starting out as GONE in initViews.
        mKeyboardController = new FollowKeyboardProtocolController(this, bundle, LoginProtocolController.LOGIN_TIPS);
        mKeyboardController.setKeyboardListener(new FollowKeyboardProtocolController.keyboardListener() {
            @Override
            public void onAction(int action) {
                if (action == FollowKeyboardProtocolController.KEYBOARD_SHOWN) {
                    mLogoImageView.setVisibility(View.GONE);
                    mTitle.setVisibility(View.VISIBLE);
                } else {
                    mLogoImageView.setVisibility(View.VISIBLE);
                    mTitle.setVisibility(View.GONE);
                }
            }
        });
        // Clearing the pending flag right after the toast means it appears once, not on every
        // visit in guest mode.
        if (LoginSetting.isGuestMode() && LoginSetting.isPrivacyToastPending()) {
            ToastUtil.show(R.string.loginsdk_login_page_toast);
            LoginSetting.setPrivacyToastPending(false);
        }
    }

    private void initUserList() {
        // The adapter and presenter must exist before bindPresenterActions and loadUsers run
        // below, since both rely on them.
        mUserAdapter = new UserListAdapter(this);
        mUserList.setAdapter(mUserAdapter);

        mPresenter = new BiometricPresenter(this, true);
        mPresenter.attach(this);

        mUserAdapter.setItemActionListener(new UserListAdapter.ItemActionListener() {
            @Override
            public void onItemSelected(View view, int position) {
                // The adapter position maps directly onto mBiometricUsers because setUsers copied
                // this list in the same order.
                mCurrentBiometricUser = mBiometricUsers.get(position);
                if (mCurrentBiometricUser != null) {
                    updateArrowState(ArrowState.DOWN);
                    mUserList.setVisibility(View.GONE);

                    ActionLogBuilder.create(10227L)
                             .put("selectPosition", String.valueOf(position)).send();
                }
            }

            @Override
            public void onItemRemove(View view, int position) {
                // Guards against a position that is stale after an earlier removal.
                if (mBiometricUsers != null && position < mBiometricUsers.size()) {
                    UserBiometricBean deleteBean = mBiometricUsers.remove(position);
                    if (deleteBean != null) {
                        //本地删除
                        BiometricDataStore.getInstance().deleteUser(deleteBean.getUid(), 1);

                        //删除服务端数据
                        if (DeviceUtils.isNetworkAvailable()) {  // 网络情况良好才可调用
                            // The server-side close is attempted only when the network is
                            // available; the local delete above runs either way.
                            new BiometricCloser().closeBiometricOnServer(1, 1,
                                    deleteBean.getBiometricToken(), null, null);
                        }

                        ActionLogBuilder.create(10228L)
                                 .put("selectPosition", String.valueOf(position)).send();
                    }

                    // Whichever row was removed, the first remaining user becomes the current one.
                    mCurrentBiometricUser = mBiometricUsers.get(0);

                    // refreshUserList makes the list visible, so with one user left it is hidden
                    // again along with the arrow; with more users the arrow shows DOWN.
                    if (mBiometricUsers.size() <= 1) {
                        refreshUserList(mBiometricUsers);
                        updateArrowState(ArrowState.HIDE);
                        mUserList.setVisibility(View.GONE);
                    } else {
                        refreshUserList(mBiometricUsers);
                        updateArrowState(ArrowState.DOWN);
                    }
                } else {
                    LOGGER.d(TAG, "beans is null or position >= size");
                }
            }
        });

        // 绑定指纹登录状状态状态变化
        bindPresenterActions();

        // 加载指纹登录用户列表
        loadUsers(true);
    }

    /**
     * Binds every view and registers this activity as the click handler; the title starts hidden
     * because the logo occupies that spot until the keyboard opens.
     */
    private void initViews() {
        mTitleLeftBtn = this.findViewById(R.id.title_left_btn);
        mTitleLeftBtn.setOnClickListener(this);

        mTitle = this.findViewById(R.id.title);
        mTitle.setVisibility(View.GONE);
        mTitle.setText(R.string.login_user_title);

        mRegisterBtn = this.findViewById(R.id.title_right_btn);
        mRegisterBtn.setText(R.string.register_text);
        mRegisterBtn.setVisibility(View.VISIBLE);
        mRegisterBtn.setOnClickListener(this);

        mAccountArrow = this.findViewById(R.id.user_close);
        mAccountArrow.setOnClickListener(this);

        mAccountView = this.findViewById(R.id.user_account);
        mUserList = this.findViewById(R.id.biometric_user_list);

        mBiometricLoinButton = this.findViewById(R.id.biometric_login_button);
        mBiometricLoinButton.setOnClickListener(this);

        mSwitchAccountView = this.findViewById(R.id.switch_account);
        mSwitchAccountView.setOnClickListener(this);

        mLogoImageView = this.findViewById(R.id.login_sdk_logo);

        mWXImageView = this.findViewById(R.id.wx_login_icon);
        mWXImageView.setOnClickListener(this);

        mQQImageView = this.findViewById(R.id.qq_login_icon);
        mQQImageView.setOnClickListener(this);

        mSinaImageView = this.findViewById(R.id.sina_login_icon);
        mSinaImageView.setOnClickListener(this);

        mThirdPannel = findViewById(R.id.thrid_pannel);

        // 加载菊花进度框
        mRequestLoadingView = this.findViewById(R.id.request_loading);
    }

    /**
     * Closing or dismissing the dialog only resets the view state, which clears the loading view.
     */
    private void onDialogClose() {
        resetViewState();
    }

    private void onDialogDismiss() {
        resetViewState();
    }

    /**
     * The jump happens first, then the view state is reset so the loading view is not left
     * showing.
     */
    private void onDialogSwitchLogin() {
        switchToOtherLogin();
        resetViewState();
    }

    /**
     * Runs the full start path again, including the protocol check and the loading view.
     */
    private void onDialogTryAgain() {
        startBiometricLogin();
    }

    /**
     * Only one jump is allowed until onResume clears hasJump. The flag is set before the request
     * starts, and the params are marked so the next page knows it came from biometric login.
     * Operate 33 is used when AccountCache has an account, otherwise 21.
     */
    private void switchToOtherLogin() {
        if (hasJump) {
            LOGGER.d(TAG, "switchOtherLogin:已经跳转，无需二次跳转");
            return;
        }
        hasJump = true;
        Bundle data = mRequest.getParams();
        data.putInt("com.dortefen:loginsdk:is_show_biometric_login", 1);
        if (AccountCache.hasAccount()) {
            LoginReporter.startRequest(BiometricLoginActivity.this, new Request.Builder().setOperate(33).setExtra(data).create());
        } else {
            LoginReporter.startRequest(this, new Request.Builder().setExtra(data).setOperate(21).create());
        }
    }

    /**
     * Logs the close, lets the presenter clean up through onExit, then finishes unless the page is
     * already finishing.
     */
    private void exitPage() {
        logAction(10233L);
        if (mPresenter != null) {
            mPresenter.onExit();
        }

        LoginActionLog.writeClientLog("login", "close", LoginSetting.appId);
        if (!isFinishing()) {
            this.finish();
        }
    }

    /**
     * The protocol check runs first. With a current user, an open dropdown is collapsed, the
     * loading view is shown and isVerify is set before the presenter starts; with no user nothing
     * happens apart from a debug log.
     */
    private void startBiometricLogin() {
        if (showLoginTipsIfNeeded()) {
            return;
        }
        if (mCurrentBiometricUser != null) {
            ArrowState state = (ArrowState) mAccountArrow.getTag();
            if (mAccountArrow.getVisibility() == View.VISIBLE && state == ArrowState.UP) {
                updateArrowState(ArrowState.DOWN);
                mUserList.setVisibility(View.GONE);
            }

            onLoading();
            isVerify = true;
            mPresenter.biometricLogin(mCurrentBiometricUser);
            logBiometricAction(10214L, mCurrentBiometricUser.getBiometricType());
        } else {
            LOGGER.d(TAG, "onClick:没有用户相关指纹数据");
        }
    }

    private void bindPresenterActions() {
        if (mPresenter != null) {
            // DialogCallback holds this page only weakly and ignores callbacks once it is
            // finishing.
            mPresenter.setIBiometricDialogAction(new DialogCallback(this));
            mPresenter.addLoginActionWith(new UIAction<Pair<Boolean, PassportCommonBean>>() {
                @Override
                public void onUpdateUIElements(Pair<Boolean, PassportCommonBean> result) {
                    if (isFinishing()) {
                        LOGGER.d(TAG, "prepareAction isFinishing");
                        return;
                    }
                    onLoadFinished();
                    // Success requires all three: a true flag, a non-null bean and code 0.
                    // Anything else counts as a failure.
                    if (result.first && result.second != null && result.second.getCode() == 0) {
                        if (mCurrentBiometricUser != null) {
                            logBiometricAction(10221L, mCurrentBiometricUser.getBiometricType());
                        }
                        if (!isFinishing()) {
                            finish();
                        }
                    } else {
                        // Uses the server message when there is a bean, otherwise the built-in
                        // failure text.
                        ToastUtil.show(result.second != null ? result.second.getMsg() : "登录失败");
                        // Biometric data the server reports as invalid: if stored accounts with
                        // biometrics remain, the list is reloaded without the load log and the
                        // failure is counted; otherwise the page jumps and finishes.
                        if (result.second != null && BiometricPresenter.isServerBiometricInvalid(result.second.getCode())) {
                            LOGGER.d(TAG, "onUpdateUIElements:isServerBiometricInvalid true");
                            // 指纹已经在服务端失效
                            if (UserInfoStore.getOpenBiometricCount() > 0) {
                                // 还有账号可以登录
                                loadUsers(false);
                                mFailCount++;
                            } else {
                                // 没有账号可以登录，切换到其他登录方式
                                switchToOtherLogin();
                                if (!isFinishing()) {
                                    BiometricLoginActivity.this.finish();
                                }
                            }
                        } else if (result.second != null && BiometricErrorCode.isLockout(result.second.getCode())) {
                            switchToOtherLogin();
                        } else {
                            mFailCount++;
                        }
                    }
                    // Example: three ordinary failures push the count to 1, 2 and 3, and the third
                    // one jumps. Later failures reach 4 or more and do not jump again, and hasJump
                    // would block a repeat anyway.
                    if (mFailCount == 3) {
                        switchToOtherLogin();
                    }
                }
            });
        }
    }

    @Override
    protected void resetViewState() {
        super.resetViewState();
        if (mRequestLoadingView != null) {
            mRequestLoadingView.stateToNormal();
        }
    }

    /**
     * A null or empty query result leaves the current list and current user unchanged. A non-empty
     * result replaces both, with the first bean becoming current. needLog is true only for the
     * initial load from initUserList.
     */
    private void loadUsers(final boolean needLog) {
        BiometricDataStore.getInstance().queryUsers(5, false,
                1, new ICallback<List<UserBiometricBean>>() {
            @Override
            public void call(List<UserBiometricBean> beans) {
                if (beans != null && beans.size() > 0) {
                    mBiometricUsers.clear();
                    mBiometricUsers.addAll(beans);
                    mCurrentBiometricUser = mBiometricUsers.get(0);
                    // Both branches call refreshUserList, which makes the list visible, so the
                    // explicit GONE must come after it: one user hides the arrow, several leave
                    // the list collapsed with the arrow DOWN.
                    if (mBiometricUsers.size() <= 1) {
                        refreshUserList(mBiometricUsers);
                        updateArrowState(ArrowState.HIDE);
                        mUserList.setVisibility(View.GONE);
                    } else {
                        refreshUserList(mBiometricUsers);
                        mUserList.setVisibility(View.GONE);
                        updateArrowState(ArrowState.DOWN);
                    }
                    if (needLog) {
                        logBiometricAction(10213L, mCurrentBiometricUser.getBiometricType());
                    }
                }
            }
        });
    }

    /**
     * Applies the launch flags. The register button becomes INVISIBLE so it keeps its layout
     * space, each social icon is hidden when its auth client is not injected, and the whole panel
     * is hidden when social entry is off.
     */
    private void refreshView() {
        mLogoImageView.setImageResource(mLogoId);
        if (!mIsShowLoginRegister) {
            mRegisterBtn.setVisibility(View.INVISIBLE);
        }
        if (!QQAuthClient.isInject()) {
            mQQImageView.setVisibility(View.GONE);
        }
        if (!WXAuth.isInject()) {
            mWXImageView.setVisibility(View.GONE);
        }
        if (!WeiboSignInAuth.isInject()) {
            mSinaImageView.setVisibility(View.GONE);
        }
        if (!mIsShowSocial) {
            mThirdPannel.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty input is ignored; otherwise the list is shown and the adapter's copy is
     * replaced and redrawn.
     */
    private void refreshUserList(ArrayList<UserBiometricBean> beans) {
        if (beans != null && beans.size() > 0) {
            mUserList.setVisibility(View.VISIBLE);
            mUserAdapter.setUsers(beans);
            mUserAdapter.notifyDataSetChanged();
        }
    }

    /**
     * HIDE only changes visibility and leaves the tag at its last UP or DOWN value. Every state
     * also refreshes the account label, which shows the mobile when it is non-empty and the user
     * name otherwise.
     */
    private void updateArrowState(ArrowState state) {
        if (state == ArrowState.HIDE) {
            mAccountArrow.setVisibility(View.INVISIBLE);
        } else if (state == ArrowState.UP) {
            mAccountArrow.setVisibility(View.VISIBLE);
            mAccountArrow.setBackgroundResource(R.drawable.loginsdk_account_uparrow);
            mAccountArrow.setTag(state);
        } else if (state == ArrowState.DOWN) {
            mAccountArrow.setVisibility(View.VISIBLE);
            mAccountArrow.setBackgroundResource(R.drawable.loginsdk_account_downarrow);
            mAccountArrow.setTag(state);
        }

        if (mCurrentBiometricUser != null) {
            String account = TextUtils.isEmpty(mCurrentBiometricUser.getMobile()) ? mCurrentBiometricUser.getUserName() : mCurrentBiometricUser.getMobile();
            mAccountView.setText(account);

            mCurrentBiometricUser.getBiometricType();
            mBiometricLoinButton.setText(StringResolver.getString("FingerLoginBtn"));
        }
    }

    /**
     * 第三方登录
     * @param operate
     */
    private void onThirdLoginClick(int operate) {
        // Protocol consent and network availability are checked before any logging or loading.
        if (showLoginTipsIfNeeded()) {
            return;
        }
        if (!NetworkUtil.isNetworkAvailable()) {
            ToastUtil.show(R.string.net_unavailable_exception_msg);
            return;
        }

        // An operate value other than the three shown leaves the log id at 0.
        long logId = 0;
        if (operate == 11) {
            logId = 10216L;
        } else if (operate == 24) {
            logId = 10217L;
        } else if (operate == 25) {
            logId = 10218L;
        }

        if (mCurrentBiometricUser != null) {
            logBiometricAction(logId, mCurrentBiometricUser.getBiometricType());
        }

        // This local Request shadows the field and carries only the operate code, not the launch
        // params.
        Request mRequest = new Request.Builder().setOperate(operate).create();

        // Shows the wait text; mThirdLoginCallback returns the view to normal when the third-party
        // flow finishes.
        mRequestLoadingView.stateToLoading(getString(R.string.login_wait_alert));
        ThirdManager.getInstance().handleThirdRequest(mRequest, mThirdLoginCallback);
    }

    private void startRegisterRequest() {
        // The register request carries the launch params unchanged, with operate 2.
        Request request = new Request.Builder().setExtra(mRequest.getParams())
                .setOperate(2).create();
        LoginReporter.startRequest(this, request);
    }

    private void logBiometricAction(long logType, int biometricType) {
        ActionLogBuilder.create(logType).put("bioType", String.valueOf(biometricType)).send();
    }

    /**
     * 日志记录
     * @param logType
     */
    private void logAction(long logType) {
        ActionLogStarter.log(logType);
    }

    /**
     * Only UP and DOWN are ever stored as the arrow's tag; HIDE is applied as visibility alone.
     */
    private enum ArrowState {
        HIDE, // 账号列表长度为1时候
        UP, // 账号列表展开
        DOWN,// 账号列表收起
    }

    /**
     * 对话框回调 @see BiometricDialogListener
     */
    private static class DialogCallback implements BiometricDialogListener {
        /**
         * A weak reference, so the presenter holding this listener does not keep a destroyed page
         * alive.
         */
        private WeakReference<BiometricLoginActivity> mActivity;

        public DialogCallback(BiometricLoginActivity activity) {
            mActivity = new WeakReference<BiometricLoginActivity>(activity);
        }

        /**
         * Valid only while the page is still referenced and not finishing; otherwise each callback
         * just logs.
         */
        private boolean isActivityValid() {
            return mActivity != null && mActivity.get() != null && !mActivity.get().isFinishing();
        }

        @Override
        public void onSwitchLogin() {
            if (isActivityValid()) {
                mActivity.get().onDialogSwitchLogin();
            } else {
                LOGGER.d(TAG, "onBiometricDialogSwitchLogin activity is not valid");
            }
        }

        @Override
        public void onClose() {
            if (isActivityValid()) {
                mActivity.get().onDialogClose();
            } else {
                LOGGER.d(TAG, "onBiometricDialogClose activity is not valid");
            }
        }

        @Override
        public void onTryAgain() {
            if (isActivityValid()) {
                mActivity.get().onDialogTryAgain();
            } else {
                LOGGER.d(TAG, "onBiometricDialogTryAgain activity is not valid");
            }
        }

        @Override
        public void onDismiss() {
            if (isActivityValid()) {
                mActivity.get().onDialogDismiss();
            } else {
                LOGGER.d(TAG, "onBiometricDialogDismiss activity is not valid");
            }
        }
    }
}

/*
 * Runs the device biometric flows of the login SDK: enabling biometrics for an account, verifying
 * against a stored record, and logging in with one. Results go out through caller callbacks, UI
 * actions under key 10 and LoginReporter. Each flow first checks the biometric type (1 or 2) and
 * canDoBiometric, gets a challenge token from PassportRequests or the caller, and hands a
 * BioAuthCallback to BioAuth.open or BioAuth.verify. That callback holds the presenter weakly,
 * drives the optional dialog built by initDialog, parses the BioAuth result, writes the user's
 * record into BiometricDataStore and then calls the caller's callback. The dialog, its view and
 * the dialog listener are presenter state shared by those callbacks and the click handlers, and
 * initDialog replaces them each time a BioAuth start arrives with UI enabled.
 */
package com.dortefen.loginsdk.biometric;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.dortefen.loginsdk.R;
import com.dortefen.loginsdk.activity.account.UserLoginBaseActivity;
import com.dortefen.loginsdk.biometric.login.view.BiometricLoginView;
import com.dortefen.loginsdk.config.StringResolver;
import com.dortefen.loginsdk.database.dao.biometric.UserBiometricBean;
import com.dortefen.loginsdk.external.OnBackListener;
import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginRxBasePresenter;
import com.dortefen.loginsdk.model.BeanUtils;
import com.dortefen.loginsdk.model.LoginSDKBeanParser;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.UserCenter;
import com.dortefen.loginsdk.mvp.UIAction;
import com.dortefen.loginsdk.network.PassportRequests;
import com.dortefen.loginsdk.network.RequestCallback;
import com.dortefen.loginsdk.network.ResponseParser2;
import com.dortefen.loginsdk.actionlog.ActionLogBuilder;
import com.dortefen.loginsdk.actionlog.ActionLogStarter;
import com.dortefen.loginsdk.datastore.BiometricDataStore;
import com.dortefen.loginsdk.task.callback.ICallback;
import com.dortefen.loginsdk.thirdapi.bioauth.BioAuth;
import com.dortefen.loginsdk.thirdapi.bioauth.BioAuthBean;
import com.dortefen.loginsdk.thirdapi.bioauth.BioAuthUserListeners;
import com.dortefen.loginsdk.thread.MainThreadExecutor;
import com.dortefen.loginsdk.userinfo.UserInfoStore;
import com.dortefen.loginsdk.utils.BiometricErrorCode;
import com.dortefen.loginsdk.utils.ErrorCode;
import com.dortefen.loginsdk.views.base.BaseDialog;

import java.lang.ref.WeakReference;

/**
 * 生物指纹使用中间层级
 */
public class BiometricPresenter extends LoginRxBasePresenter {
    private static final String TAG = "BiometricPresenter";
    /**
     * Decides whether every BioAuthCallback built here shows the internal dialog; it is fixed at
     * construction and copied into each callback, so one presenter never mixes UI and headless
     * runs.
     */
    private final boolean useUi;
    //构建内部使用的UI
    private BaseDialog mWubaDialog;
    private BaseDialog.Builder mBuilder;
    /**
     * View inside the current dialog; updateVerifyError changes it only while it is non-null, and
     * detach clears it so late state updates after detaching are ignored.
     */
    private BiometricLoginView mBiometricView;

    /**
     * Outside hooks (onDismiss, onClose, onSwitchLogin, onTryAgain) fired from the dialog handlers
     * and from the lockout branch in finishAuthFlow; every call site checks it for null, so
     * leaving it unset only silences those hooks.
     */
    private BiometricDialogListener mIBiometricDialogAction;

    /**
     * The activity is stored through the base presenter; every flow later checks activityValid and
     * quietly stops, without calling its callback, when it no longer holds.
     */
    public BiometricPresenter(Activity activity, boolean useUi) {
        setActivity(activity);
        this.useUi = useUi;
    }

    /**
     * Enables biometrics for a scene when the caller has no challenge token yet. It asks the
     * server for one with biometricOpenInit and, if a token comes back, continues in the overload
     * that takes it. With no token the raw response, which may be null, goes to the callback
     * unchanged; a request error becomes code -116, and a type other than 1 or 2 becomes code -104
     * without any request.
     */
    public void biometricOpen(int fingerSceneId, final int biometricType, final BioAuthUserListeners.IBioAuthStateListener listener, final ICallback<PassportCommonBean> callback) {
        // Returning here skips the callback entirely, so a caller waiting on it gets no answer
        // once the activity is gone.
        if (!activityValid()) {
            LOGGER.d(TAG, "openBiometric：Activity is null");
            return;
        }
        LOGGER.d(TAG, "biometricOpen：biomericType:" + biometricType + " fingerSceneId " + fingerSceneId);
        if (biometricType == 1 || biometricType == 2) {
            PassportRequests.biometricOpenInit(fingerSceneId, new RequestCallback<PassportCommonBean>() {
                @Override
                public void onSuccess(PassportCommonBean bean) {
                    // A response without a token cannot start BioAuth, so the server's own bean
                    // (code and message) is handed back for the caller to show.
                    if (bean == null || TextUtils.isEmpty(bean.getToken())) {
                        //没有token,不能进行发展了
                        if (callback != null) {
                            callback.call(bean);
                        }
                    } else {
                        biometricOpen(fingerSceneId, biometricType, bean.getToken(), listener, callback);
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (callback != null) {
                        PassportCommonBean mBaseCommonBean = new PassportCommonBean();
                        mBaseCommonBean.setCode(-116);
                        mBaseCommonBean.setMsg(ErrorCode.getErrorMsg(-116));
                        callback.call(mBaseCommonBean);
                    }
                }
            }).execute();
        } else {
            if (callback != null) {
                PassportCommonBean mBaseCommonBean = new PassportCommonBean();
                mBaseCommonBean.setCode(-104);
                mBaseCommonBean.setMsg(ErrorCode.getErrorMsg(-104));
                callback.call(mBaseCommonBean);
            }
        }
    }

    /**
     * Enables biometrics with a challenge token the caller already has. Type 1 or 2 must pass
     * canDoBiometric; then a BioAuthCallback with operate 0 and no user id is passed to
     * BioAuth.open as both its state and request listener. A failed device check yields code -138
     * whose message is the reason text from canDoBiometric, and a bad type yields -104.
     */
    public void biometricOpen(int fingerSceneId, final int biometricType, String chanllegToken, final BioAuthUserListeners.IBioAuthStateListener listener, final ICallback<PassportCommonBean> callback) {
        if (!activityValid()) {
            LOGGER.d(TAG, "openBiometric：Activity is null");
            return;
        }
        LOGGER.d(TAG, "openBiometric：biomericType:" + biometricType + "  chanllegToken:" + (TextUtils.isEmpty(chanllegToken) ? "" : "***"));
        if (biometricType == 1 || biometricType == 2) {
            Pair<Boolean, String> canUserBiometric = canDoBiometric();
            if (canUserBiometric.first) {
                // No user id is passed on the enable path, so handleResult takes the uid from the
                // server data inside the BioAuth result when it stores the record.
                BioAuthCallback mListener = new BioAuthCallback(this, 0, biometricType, listener, callback, useUi, fingerSceneId);
                LOGGER.d(TAG, "biometricOpen this listener hashcode is " + mListener.hashCode() + " toString :" + mListener.toString());
                BioAuth.open(fingerSceneId, biometricType, chanllegToken, mListener, mListener);
            } else {
                if (callback != null) {
                    PassportCommonBean mBaseCommonBean = new PassportCommonBean();
                    mBaseCommonBean.setCode(-138);
                    mBaseCommonBean.setMsg(canUserBiometric.second);
                    callback.call(mBaseCommonBean);
                }
            }
        } else {
            if (callback != null) {
                PassportCommonBean mBaseCommonBean = new PassportCommonBean();
                mBaseCommonBean.setCode(-104);
                mBaseCommonBean.setMsg(ErrorCode.getErrorMsg(-104));
                callback.call(mBaseCommonBean);
            }
        }
    }

    /**
     * 该调用是根据token，找到对应的uid的信息，如果uid不能存在的，也就是手机没有的那就服务删除掉
     *
     * @param fingerSceneId
     * @param operate
     * @param challengeToken 拉起验证指纹获人脸的时候需要的东西。
     * @param openToken      开启的时候SDK ，创造的token
     * @param listener
     * @param callback
     */
    public void biometricVerify(int fingerSceneId, final int operate, final String challengeToken, String openToken, final BioAuthUserListeners.IBioAuthStateListener listener, final ICallback<PassportCommonBean> callback) {
        // Looks up the local record by the open token and scene, then verifies through the private
        // overload with that record. With no local record it never calls BioAuth: for operate 1 it
        // also asks the server to close biometrics for that open token, and the caller always
        // receives code 2561, which isServerBiometricInvalid counts as invalid.
        LOGGER.d(TAG, "biometricVerify: operate" + operate + " challengeToken :" + (TextUtils.isEmpty(challengeToken) ? "" : "***") + " openToken:" + (TextUtils.isEmpty(openToken) ? "" : "***"));
        BiometricDataStore.getInstance().queryByOpenToken(openToken, fingerSceneId, new ICallback<UserBiometricBean>() {
            @Override
            public void call(UserBiometricBean bean) {
                if (bean != null) {
                    biometricVerify(fingerSceneId, operate, challengeToken, bean, listener, callback);
                } else {
                    if (operate == 1) {
                        LOGGER.d(TAG, "biometricVerify: false. call server");
                        // Runs in the background with a null callback, so the 2561 reply below
                        // never waits for the server close to finish.
                        new BiometricCloser().closeBiometricOnServer(2, fingerSceneId, openToken, challengeToken, null);
                    }
                    //本地找不到，告诉UI 那里需要另外方法
                    if (callback != null) {
                        PassportCommonBean mBaseCommonBean = new PassportCommonBean();
                        mBaseCommonBean.setCode(2561);
                        mBaseCommonBean.setMsg("未开启相关生物指纹");
                        callback.call(mBaseCommonBean);
                    }
                }
            }
        });
    }

    /**
     * Verifies with a stored record: the record must have type 1 or 2 and the device must pass
     * canDoBiometric. BioAuth.verify then gets the record's biometric token together with the
     * server challenge, and the callback carries the record's uid so handleResult updates that
     * user's row. A null or wrong-type record yields -104; a failed device check yields -138 with
     * the reason text.
     */
    private void biometricVerify(int fingerSceneId, final int operate, final String challengeToken, final UserBiometricBean bean, final BioAuthUserListeners.IBioAuthStateListener listener, final ICallback<PassportCommonBean> callback) {
        if (!activityValid()) {
            LOGGER.d(TAG, "biometricVerify:activity is unable");
            return;
        }
        LOGGER.d(TAG, "biometricVerify private: operate" + operate + " challengeToken :" + (TextUtils.isEmpty(challengeToken) ? "" : "***"));
        // The type is taken from the stored record rather than from the caller, so the dialog and
        // error texts follow what was enabled earlier.
        if (bean != null && (bean.getBiometricType() == 1 || bean.getBiometricType() == 2)) {
            Pair<Boolean, String> canuserBiometric = canDoBiometric();
            if (canuserBiometric.first) {
                BioAuthCallback mListener = new BioAuthCallback(this, bean.getUid(), operate, bean.getBiometricType(), listener, callback, useUi, fingerSceneId);
                LOGGER.d(TAG, "biometricVerify this listener hashcode is " + mListener.hashCode() + " toString :" + mListener.toString());
                //拿取token ，和询问服务器的挑战session
                BioAuth.verify(fingerSceneId, bean.getBiometricType(), bean.getBiometricToken(), challengeToken, mListener, mListener);
            } else {
                if (callback != null) {
                    PassportCommonBean mBaseCommonBean = new PassportCommonBean();
                    mBaseCommonBean.setCode(-138);
                    mBaseCommonBean.setMsg(canuserBiometric.second);
                    //异常的回调
                    callback.call(mBaseCommonBean);
                }
                //本机检查出错，自动关闭服务器
                //自动关闭，只是处于关闭验证的时候
                if (operate == 1) {
                    LOGGER.d(TAG, "biometricVerify:canDoBiometric is false. call server");
                    new BiometricCloser().closeBiometric(2, fingerSceneId, bean.getUid(), challengeToken, null);
                }
            }
        } else {
            //参数解析失败
            LOGGER.d(TAG, "biometricVerify private : 参数校验失败");
            if (callback != null) {
                PassportCommonBean mBaseCommonBean = new PassportCommonBean();
                mBaseCommonBean.setCode(-104);
                mBaseCommonBean.setMsg(ErrorCode.getErrorMsg(-104));
                callback.call(mBaseCommonBean);
            }
        }
    }

    /**
     * Stops every BioAuth task; exceptions from BioAuth are logged and swallowed, so callers need
     * no try block and get no failure signal.
     */
    public static void removeBiometricAllTask() {
        LOGGER.d(TAG, "removeBiometricAllTask:");
        try {
            BioAuth.shutDown();
        } catch (Exception e) {
            LOGGER.d(TAG, "removeBiometricAllTask:", e);
        }
    }

    /**
     * Cancels the running BioAuth verification with the same swallow-and-log handling; the
     * dialog's dismiss listener and its close and switch buttons call it, so closing the UI also
     * stops the sensor or camera flow.
     */
    public static void cancelBiometricVerify() {
        LOGGER.d(TAG, "cancelBiometricVerify:");
        try {
            BioAuth.cancel();
        } catch (Exception e) {
            LOGGER.d(TAG, "cancelBiometricVerify:", e);
        }
    }


    /**
     * Returns true only for 2561 and 2562. biometricInitLogin uses this to delete the local record
     * when the server reports such a code, and 2561 is also what biometricVerify returns when no
     * local record exists.
     */
    public static boolean isServerBiometricInvalid(int code) {
        LOGGER.d(TAG, "isServerBiometricInvalid:code" + code);
        boolean result = false;
        if (code == 2562 || code == 2561) {
            result = true;
        }
        LOGGER.d(TAG, "isServerBiometricInvalid:code" + code + " result:" + result);
        return result;
    }




    /**
     * 添加特殊的内部监听回调
     */
    public void setIBiometricDialogAction(BiometricDialogListener IBiometricAction) {
        // Replaces any earlier listener; one presenter keeps a single dialog listener for all of
        // its flows.
        mIBiometricDialogAction = IBiometricAction;
    }


    /**
     * Registers the UI action under key 10, the same key that callbackLoginError and
     * biometricLoginListener use with callActionWith, so it receives every biometric login result
     * as a (success, bean) pair.
     */
    public void addLoginActionWith(UIAction<Pair<Boolean, PassportCommonBean>> action) {
        super.addActionWith(10, action);
    }


    /**
     * Logs in with a stored biometric record. After checking the type and canDoBiometric,
     * biometricInitLogin gets a challenge from the server and verifies locally. Only a bean with
     * code 0 and a non-empty directUrl goes on: the listener is registered with UserCenter before
     * UserCenter.biometricLogin starts, so the response reaches biometricLoginListener. Any other
     * result, including a failed check (-104 or -138), goes to callbackLoginError.
     */
    public void biometricLogin(final UserBiometricBean userBean) {
        if (userBean == null || !(userBean.getBiometricType() == 1 || userBean.getBiometricType() == 2)) {
            //参数校验失败
            PassportCommonBean mBaseCommonBean = new PassportCommonBean();
            mBaseCommonBean.setCode(-104);
            mBaseCommonBean.setMsg(ErrorCode.getErrorMsg(-104));
            callbackLoginError(mBaseCommonBean);
            return;
        }
        LOGGER.d(TAG, "biometricLogin：biomericType:" + userBean.getBiometricType() + "  biometricToken:" + (TextUtils.isEmpty(userBean.getBiometricToken()) ? "" : "***"));
        final Pair<Boolean, String> canUserBiometric = canDoBiometric();
        if (canUserBiometric.first) {
            biometricInitLogin(userBean, new ICallback<PassportCommonBean>() {
                @Override
                public void call(PassportCommonBean bean) {
                    // This callback only receives code-0 beans from biometricInitLogin, since a
                    // failed verification is routed to callbackLoginError there; the code is still
                    // checked because directUrl must also be present.
                    String directUrl = bean.getDirectUrl();
                    LOGGER.d(TAG, "biometricInitLogin:call :" + directUrl);

                    if (bean.getCode() == 0 && !TextUtils.isEmpty(directUrl)) {
                        UserCenter.getUserInstance().registLoginRequestListener(biometricLoginListener);
                        UserCenter.getUserInstance().biometricLogin(directUrl, userBean.getBiometricType());//这边是外部调用
                    } else {
                        callbackLoginError(bean);
                    }
                }
            });
        } else {
            PassportCommonBean mBaseCommonBean = new PassportCommonBean();
            mBaseCommonBean.setCode(-138);
            mBaseCommonBean.setMsg(canUserBiometric.second);
            callbackLoginError(mBaseCommonBean);
        }
    }

    /**
     * Handles the UserCenter response to the directUrl login. Each branch removes this listener
     * from UserCenter first, so it handles one response, then maps the outcome to action key 10
     * and LoginReporter. Nothing is delivered while the activity is invalid.
     */
    private UserCenter.DoRequestListener biometricLoginListener = new UserCenter.DoRequestListener() {
        @Override
        public void doRequestSuccess(PassportCommonBean bean) {
            LOGGER.d(TAG, "doRequestSuccess");

            // The success report must carry operate 44; any other or missing request is replaced
            // by a mocked one, and that operate is also saved as the login type.
            Request request = getLoginRequest();
            if (request == null || request.getOperate() != 44) {
                //request 为空，只能兜底
                request = mockRequest(44);
            }
            UserInfoStore.setLoginType(request.getOperate());

            UserCenter.getUserInstance().cancelDoRequestListener(this, "login");//立马取消，废弃掉正常流程的回调

            // A null bean still counts as success here; only the reported message falls back to
            // the -114 text.
            String loginSucsumsg = bean != null ? bean.getMsg() : ErrorCode.getErrorMsg(-114);
            if (activityValid()) {
                callActionWith(10, mapLoginData(true, bean));
                LoginReporter.callbackLoginResult(0, true, loginSucsumsg, LoginSDKBeanParser.getLoginSDKBean(bean, request));
            }
        }

        @Override
        public void doRequestWithException(Exception e) {
            if (e != null) {
                LOGGER.d(TAG, "doRequestWithException:" + e.getMessage());
            }
            UserCenter.getUserInstance().cancelDoRequestListener(this, "login");
            // Every exception is reported as code -113 with its message; the exception text itself
            // only goes to the log.
            PassportCommonBean data = new PassportCommonBean();
            String errmsg = ErrorCode.getErrorMsg(-113);
            data.setCode(-113);
            data.setMsg(errmsg);
            if (activityValid()) {
                callActionWith(10, mapLoginData(false, data));
                Request request = getLoginRequest();
                if (request == null) {
                    request = mockRequest(44);
                }
                LoginReporter.callbackLoginResult(0, false, errmsg, LoginSDKBeanParser.getLoginSDKBean(data, request));
            }
        }

        @Override
        public void doRequestWrong(PassportCommonBean bean) {
            UserCenter.getUserInstance().cancelDoRequestListener(this, "login");
            checkCode(bean);
            // Unlike the success branch, an existing request is kept whatever its operate, and
            // only a missing one is replaced by the mocked 44 request.
            Request request = getLoginRequest();
            if (request == null) {
                request = mockRequest(44);
            }
            String errmsg;
            // A null server bean is replaced with a -113 bean so the UI action and LoginReporter
            // always get a non-null bean and message.
            if (bean == null) {
                bean = new PassportCommonBean();
                errmsg = ErrorCode.getErrorMsg(-113);
                bean.setCode(-113);
                bean.setMsg(errmsg);
            } else {
                errmsg = bean.getMsg();
            }
            if (activityValid()) {
                callActionWith(10, mapLoginData(false, bean));
                LoginReporter.callbackLoginResult(0, false, errmsg, LoginSDKBeanParser.getLoginSDKBean(bean, request));
            }
        }
    };

    /**
     * Common failure exit for the login flow: a null bean becomes code -113 with its message, then
     * the failure goes to action key 10 and to LoginReporter with the current or mocked 44
     * request. When the activity is invalid nothing is reported at all.
     */
    private void callbackLoginError(PassportCommonBean bean) {
        LOGGER.d(TAG, "callbackLoginError:");
        if (activityValid()) {
            Request request = getLoginRequest();
            if (request == null) {
                request = mockRequest(44);
            }
            String msg;
            if (bean != null) {
                msg = bean.getMsg();
            } else {
                bean = new PassportCommonBean();
                msg = ErrorCode.getErrorMsg(-113);
                bean.setCode(-113);
                bean.setMsg(msg);
            }

            if (activityValid()) {
                callActionWith(10, mapLoginData(false, bean));
                LoginReporter.callbackLoginResult(0, false, msg, LoginSDKBeanParser.getLoginSDKBean(bean, request));
            }
        }
    }

    //初始化该生物指纹登陆的challengeToken
    private void biometricInitLogin(final UserBiometricBean userBean, final ICallback<PassportCommonBean> loginCallback) {
        // Asks the server to start a biometric login for the record. A challenge token is taken
        // only when the action bean shows action 2 with challenge id 4; then the record is
        // verified locally with operate 3 and no outside state listener. A code-0 result is logged
        // as 10248 and passed to loginCallback, and any other result goes to callbackLoginError.
        PassportRequests.biometricLoginInit(userBean, new RequestCallback<PassportCommonBean>() {
            @Override
            public void onSuccess(PassportCommonBean bean) {
                String challengeToken = null;
                if (bean.getActionBean().getAction() == 2 && bean.getActionBean().getChallengeId() == 4) {
                    challengeToken = bean.getChallengeToken();
                }
                if (!TextUtils.isEmpty(challengeToken)) {
                    biometricVerify(userBean.getFingerSceneId(), 3, challengeToken, userBean, null, new ICallback<PassportCommonBean>() {
                        @Override
                        public void call(PassportCommonBean bean) {
                            if (bean != null && bean.getCode() == 0) {
                                report(10248L, userBean.getBiometricType());
                                if (loginCallback != null) {
                                    loginCallback.call(bean);
                                }
                            } else {
                                callbackLoginError(bean);
                            }
                        }
                    });
                } else {
                    // When the server no longer has this biometric binding (2561 or 2562), the
                    // local row for the uid and scene is deleted first and the error is reported
                    // only after the delete callback, so a retry does not reuse the stale record.
                    if (isServerBiometricInvalid(bean.getCode())) {
                        //服务端的数据被删除了，需要本地清除部分
                        LOGGER.d(TAG, "biometricLogin:biometricLoginInit start delete uid:" + userBean.getUid());
                        BiometricDataStore.getInstance().deleteByUid(userBean.getUid(), userBean.getFingerSceneId(), new ICallback<Boolean>() {
                            @Override
                            public void call(Boolean aBoolean) {
                                callbackLoginError(bean);//删掉之后回调
                            }
                        });
                    } else {
                        callbackLoginError(bean);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                LOGGER.d(TAG, "biometricInitLogin:", e);
                // Network or request errors carry no bean, so callbackLoginError turns null into
                // the -113 failure.
                callbackLoginError(null);
            }
        }).execute();
    }

    /**
     * 内部的回调
     */
    private static class BioAuthCallback implements BioAuthUserListeners.IBioAuthStateListener, BioAuthUserListeners.IBioRequestListener {
        /**
         * Held weakly so a pending BioAuth callback does not keep the presenter and its activity
         * alive; every use checks get() for null and skips the dialog work once the presenter is
         * gone.
         */
        private WeakReference<BiometricPresenter> presenterRef;
        private BioAuthUserListeners.IBioAuthStateListener listener;
        private ICallback<PassportCommonBean> callback;
        /**
         * Set only by the verify constructor; empty on the enable path, where handleResult falls
         * back to the uid in the parsed result.
         */
        private String userId;
        private boolean useUi;
        private final int biometricType;
        private final int fingerSceneId;
        private final int operate;
        /**
         * Counts failed finishes and every state update; finishAuthFlow compares it with 3, and it
         * is sent as bioCount in the 10231 log.
         */
        private int failureCount = 0;

        /**
         * Enable-path constructor: no user id, so handleResult looks up or creates the record by
         * the uid from the server data.
         */
        public BioAuthCallback(BiometricPresenter presenter, final int operate, final int biometricType, BioAuthUserListeners.IBioAuthStateListener listener, ICallback<PassportCommonBean> callback, boolean useUi, int fingerSceneId) {
            this.listener = listener;
            this.presenterRef = new WeakReference<>(presenter);
            this.operate = operate;
            this.biometricType = biometricType;
            this.callback = callback;
            this.useUi = useUi;
            this.fingerSceneId = fingerSceneId;
        }

        /**
         * Verify-path constructor; the record's uid is kept so the stored row is updated for that
         * user rather than for whatever uid the result holds.
         */
        public BioAuthCallback(BiometricPresenter presenter, String userId, final int operate, final int biometricType, final BioAuthUserListeners.IBioAuthStateListener listener, final ICallback<PassportCommonBean> callback, boolean useUi, int fingerSceneId) {
            this.listener = listener;
            this.presenterRef = new WeakReference<>(presenter);
            this.operate = operate;
            this.biometricType = biometricType;
            this.callback = callback;
            this.userId = userId;
            this.useUi = useUi;
            this.fingerSceneId = fingerSceneId;
        }

        @Override
        public void onFinished(int resultCode) {
            LOGGER.d(TAG, "onFinished: state :" + resultCode);
            if (resultCode != 0) {
                failureCount++;//加1
            }
            if (useUi) {
                finishAuthFlow();
            }
            //状态结束，如果写回调的是外部有需要的
            if (listener != null) {
                listener.onFinished(resultCode);
            }
        }

        /**
         * Handles the lockout case on the login path: only when operate is 3, a dialog listener is
         * set and failureCount equals exactly 3, the dialog is dismissed and the listener is told
         * to dismiss and switch to another login. For example, three state updates give a count of
         * 3 and trigger it; a fourth makes it 4 and does nothing. Exceptions are logged so
         * callback threads never crash.
         */
        private void finishAuthFlow() {
            try {
                if (presenterRef != null && presenterRef.get() != null) {
                    BiometricPresenter presenter = presenterRef.get();

                    //这边已经到次数上限锁死了
                    if (operate == 3 && presenter != null && failureCount == 3 && presenter.mIBiometricDialogAction != null) {
                        if (useUi) {
                            if (presenter.mWubaDialog != null && presenter.activityValid() && !presenter.getActivity().isFinishing() && presenter.mWubaDialog.isShowing()) {
                                presenter.mWubaDialog.dismiss();//断开界面
                            }
                        }
                        if (presenter.mIBiometricDialogAction != null) {
                            //断开界面重置数据
                            presenter.mIBiometricDialogAction.onDismiss();
                            //然后立马逼住去拉密码登陆
                            presenter.mIBiometricDialogAction.onSwitchLogin();
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.d(TAG, "initDialog crash", e);//防止外部和内部奔溃。
            }
        }

        //授权层级回调
        @Override
        public void onStateUpdate(int feedBackCode, CharSequence msm) {
            // Each state update is treated as one failed attempt: it raises the count, shows the
            // retry text in the dialog when UI is on, and checks for the lockout.
            LOGGER.d(TAG, "onStateUpdate: code :" + feedBackCode + " msg:" + msm);
            failureCount++;//加1
            if (useUi) {
                if (presenterRef.get() != null) {
                    presenterRef.get().updateVerifyError(biometricType, "请再试一次", operate);
                }
                finishAuthFlow();
            }
            if (listener != null) {
                listener.onStateUpdate(feedBackCode, msm);
            }
        }

        @Override
        public void onStart() {
            //开始验证回调
            if (useUi) {
                try {
                    if (presenterRef.get() != null) {
                        presenterRef.get().initDialog(biometricType, operate);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    LOGGER.d(TAG, "initDialog crash", e);
                }
            }
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        public void onResult(final BioAuthBean bean) {
            //验证通过、异常、取消情况下进入
            LOGGER.d(TAG, "onResult this object hashcode is " + hashCode() + " toString :" + toString());
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    handleResult(bean);
                }
            });
        }

        /**
         * Parses the BioAuth result and, only for code 0, stores the user's record. A stored row
         * is updated, and a missing one is inserted and logged as 10211. The dialog is dismissed
         * next, and the caller's callback then always gets the parsed bean, success or not.
         */
        private void handleResult(final BioAuthBean bean) {
            LOGGER.d(TAG, "onResult:" + (bean != null ? ("code :" + bean.getCode() + " dataJson:" + (TextUtils.isEmpty(bean.getDataJson()) ? "" : "***")) : null));
            PassportCommonBean mBaseCommonBean = parseBean(bean);
            if (mBaseCommonBean == null || mBaseCommonBean.getCode() != 0) {
                LOGGER.d(TAG, "onResult:parseBean is null or is not ok");
            } else {
                // Only a code-0 result reaches this branch. Enabling in scene 1 sets the
                // first_open_biometric flag; operate 1 logs 10231 with the type, the failure count
                // and whether the raw BioAuth code was 0.
                if (operate == 0 && fingerSceneId == 1) {
                    //第一次开启的时候，验证通过了，需要缓存下来。控制提示的
                    UserInfoStore.saveBoolean("first_open_biometric", true);
                } else if (operate == 1
                        && bean != null) {
                    ActionLogBuilder.create(10231L)
                            .addParam("bioType", String.valueOf(biometricType))
                            .addParam("bioCount", String.valueOf(failureCount))
                            .addParam("isSuccess", String.valueOf(bean.getCode() == 0 ? 1 : 0))
                            .send();
                }
                UserBiometricBean userBean = BeanUtils.convertBean(mBaseCommonBean);
                if (userBean != null) {
                    userBean.setBiometricType(biometricType);
                    userBean.setFingerSceneId(fingerSceneId);
                    // The constructor's user id wins; the parsed record's uid is used only when
                    // none was given.
                    String uid = userId;
                    LOGGER.d(TAG, "onResult: mUserId :" + uid);
                    if (TextUtils.isEmpty(uid)) {
                        uid = userBean.getUid();
                    }
                    LOGGER.d(TAG, "onResult: uid :" + uid);
                    int openBiometricVerifyCount = UserInfoStore.getOpenBiometricCount();
                    //正常开启对应次数
                    ActionLogBuilder.create(10226L)
                            .addParam("bioCount", String.valueOf(openBiometricVerifyCount))
                            .send();
                    BiometricDataStore.getInstance().getUserBiometricByUid(uid, fingerSceneId, new ICallback<UserBiometricBean>() {
                        @Override
                        public void call(UserBiometricBean bean) {
                            if (bean == null) {
                                LOGGER.d(TAG, "onResult:getUserBiometricByUid bean is null, start insert");
                                BiometricDataStore.getInstance().insert(userBean);
                                report(10211L, biometricType);
                            } else {
                                LOGGER.d(TAG, "onResult:getUserBiometricByUid bean is not null");
                                // On enable (operate 0) a new non-empty biometric token replaces
                                // the stored one; other operations keep the stored token. The
                                // mobile is always overwritten, with an empty string when the
                                // result has none, while the user name changes only when a new one
                                // is given.
                                if (operate == 0) {
                                    //覆盖mobile,和名字
                                    bean.setMobile(TextUtils.isEmpty(userBean.getMobile()) ? "" : userBean.getMobile());
                                    if (!TextUtils.isEmpty(userBean.getUserName())) {
                                        bean.setUserName(userBean.getUserName());
                                    }
                                    if (!TextUtils.isEmpty(userBean.getBiometricToken())) {
                                        bean.setBiometricToken(userBean.getBiometricToken());
                                    }
                                } else {
                                    bean.setMobile(TextUtils.isEmpty(userBean.getMobile()) ? "" : userBean.getMobile());
                                    if (!TextUtils.isEmpty(userBean.getUserName())) {
                                        bean.setUserName(userBean.getUserName());
                                    }
                                }
                                LOGGER.d(TAG, "onResult:getUserBiometricByUid bean is not null, start update");
                                BiometricDataStore.getInstance().update(bean);
                            }
                        }
                    });
                } else {
                    LOGGER.d(TAG, "onResult:");
                }
            }
            try {
                if (presenterRef != null && presenterRef.get() != null) {
                    BiometricPresenter presenter = presenterRef.get();
                    // The dialog is dismissed before the callback runs. Dismissing also fires the
                    // dismiss listener from initDialogAction, which calls onDismiss and
                    // cancels BioAuth.
                    if (useUi && presenter.mWubaDialog != null) {
                        //统一结束界面
                        if (presenter.activityValid() && !presenter.getActivity().isFinishing()) {
                            if (presenter.mWubaDialog.isShowing()) {
                                presenter.mWubaDialog.dismiss();
                            } else {
                                LOGGER.d(TAG, "onResult : Dialog : dialog  is hide");
                            }
                        } else {
                            LOGGER.d(TAG, "onResult : Dialog : activityValid  is false");
                        }
                    } else {
                        LOGGER.d(TAG, "onResult : Dialog : mExternalUilListener != null" + (listener == null) + " or dialog != null" + (presenter.mWubaDialog != null));
                    }
                }
            } catch (Exception e) {
                //防止内部奔溃出现
                e.printStackTrace();
                LOGGER.d(TAG, "onResult crash", e);
            }
            if (callback != null) {//这里需要告知上层结果，成功和失败，
                callback.call(mBaseCommonBean);
            } else {
                LOGGER.d(TAG, "onResult:mCallback is null");
            }
        }

        //解析了onresult,最为关键的结果
        private PassportCommonBean parseBean(BioAuthBean bean) {
            LOGGER.d(TAG, "parseBean：开始解析数据");

            PassportCommonBean mBaseCommonBean = new PassportCommonBean();
            //生物指纹出错
            String msg = null;
            // The default text follows the type: fingerprint for 1, face for 2, a general text for
            // any other value.
            if (biometricType == 1) {
                msg = "指纹验证失败";
            } else if (biometricType == 2) {
                msg = "人脸验证失败";
            } else {
                msg = "生物特征验证失败";
            }
            if (bean != null) {
                if (!TextUtils.isEmpty(bean.getDataJson())) {//有数据的。
                    LOGGER.d(TAG, "parseBean:jsonData length:" + bean.getDataJson().length());
                    //生物解析数据
                    try {
                        mBaseCommonBean = ResponseParser2.parsePassportCommon(bean.getDataJson());
                    } catch (Exception e) {
                        e.printStackTrace();
                        LOGGER.d(TAG, "parseBean:", e);
                    }
                } else {
                    if (bean.getCode() == 0) {
                        LOGGER.d(TAG, "parseBean:因为没有Data数据，而且Code 为 0，需要构造假数据");
                        // This also changes the BioAuthBean passed in, so later readers of that
                        // object see -116 instead of 0.
                        bean.setCode(-116);
                    }
                    mBaseCommonBean.setCode(bean.getCode());
                    String errMsg = BiometricErrorCode.getBiometricMsg(mBaseCommonBean.getCode(), biometricType);
                    if (!TextUtils.isEmpty(errMsg)) {
                        mBaseCommonBean.setMsg(errMsg);
                    } else {
                        mBaseCommonBean.setMsg(msg);
                    }
                }
            } else {
                //没有结果回调回来
                mBaseCommonBean.setCode(-116);
                mBaseCommonBean.setMsg(msg);
            }
            return mBaseCommonBean;
        }
    }


    /**
     * Checks in a fixed order whether biometrics can run and returns (false, user-facing reason)
     * at the first failure. The order is the remote biometric-status switch (default true),
     * whether BioAuth is injected, then the isReady values for server support, device support,
     * enrolment and frozen state. The readiness values are combined with bitwise AND, so a type
     * survives only if every check allows it: for example 3 & 1 gives 1 and continues, while 2 & 1
     * gives 0 and fails. On success the second element is the final value as a decimal string.
     */
    public static Pair<Boolean, String> canDoBiometric() {
        //if server set disable ,do nothing.调用后台关闭开关，
        //true 走原样，false 触发降级，发界面的提示
        boolean status = StringResolver.getBoolean("biometric-status", true);
        if (!status) {
            LOGGER.d(TAG, "canDoBiometric:触发指纹降级");
            return new Pair<>(false, "当前生物指纹验证不可用，请稍候重试");
        }

        if (!BioAuth.isInject()) {
            LOGGER.d(TAG, "canDoBiometric: isInject false");
            return new Pair<>(false, "请初始化生物指纹相关模块");
        }
        // All four values are read before any test, so each call queries BioAuth four times even
        // if the first check fails.
        int serverSupport = BioAuth.isReady(4);
        int deviceSupport = BioAuth.isReady(1);
        int enrolled = BioAuth.isReady(2);
        int frozen = BioAuth.isReady(3);
        LOGGER.d(TAG, "deviceSupport:" + deviceSupport + "frozen:" + frozen + "enrolled:" + enrolled + "serverSupport:" + serverSupport);
        //根据以上的信息，进行整合
        if (serverSupport == 0) {
            LOGGER.d(TAG, "服务端不支持该设备进行生物特征校验");
            return new Pair<>(false, "暂不支持该设备");
        }
        serverSupport = deviceSupport & serverSupport;//取可用部分
        if (serverSupport == 0) {
            LOGGER.d(TAG, "设备不支持生物特征校验");
            return new Pair<>(false, "当前设备不支持生物特征校验");
        }
        serverSupport = serverSupport & enrolled;//取可用部分
        if (serverSupport == 0) {
            LOGGER.d(TAG, "没有录入生物特征信息");
            return new Pair<>(false, "请在设备录入指纹或者人脸");
        }
        serverSupport = serverSupport & frozen;//取可用部分
        if (serverSupport == 0) {
            LOGGER.d(TAG, "生物特征识别功能被冻结");
            return new Pair<>(false, "验证已达限额，系统已锁定，请稍后重试");
        }
        LOGGER.d(TAG, "状态检查通过，结果为：" + serverSupport);
        //最后让外部知道，现在的可用情况是什么
        return new Pair<>(true, String.valueOf(serverSupport));
    }

    /**
     * Same checks as canDoBiometric, with the reason text discarded.
     */
    public static boolean isCanDoBiometric() {
        return canDoBiometric().first;
    }


    /**
     * Puts the dialog into its error state in the #FF552E colour. The switch-login text is visible
     * only on the login path (operate 3), and the try-again text only for face (type 2), since
     * fingerprint retries without a tap. Does nothing once the view is cleared.
     */
    private void updateVerifyError(final int type, String msg, int operate) {
        if (mBiometricView != null) {
            if(operate == 3){
                mBiometricView.getOtherLoginTv().setVisibility(View.VISIBLE);
            }else{
                mBiometricView.getOtherLoginTv().setVisibility(View.INVISIBLE);
            }
            mBiometricView.getStatusTv().setVisibility(View.VISIBLE);
            mBiometricView.getStatusTv().setText(msg);
            mBiometricView.getStatusTv().setTextColor(Color.parseColor("#FF552E"));
            if (type == 1) {
                mBiometricView.getTryAgainTv().setVisibility(View.GONE);
                mBiometricView.getBiometricImg().setBackgroundResource(R.drawable.loginsdk_fingerprint_verify_error);
            } else if (type == 2) {
                mBiometricView.getTryAgainTv().setVisibility(View.VISIBLE);
                mBiometricView.getBiometricImg().setBackgroundResource(R.drawable.loginsdk_face_verify_error);
            }
        }
    }

    /**
     * 绘制弹窗
     */
    private void initDialog(final int type, final int operate) {
        // Called from BioAuthCallback.onStart. Any dialog still showing is dismissed first, which
        // also runs its dismiss listener and so cancels BioAuth, and then a fresh view, builder
        // and dialog replace the fields. Types other than 1 or 2 get a dialog without status
        // setup. The dialog is shown only if the activity is still valid, and then 10210 is logged
        // for operate 0 or 3, or 10224 for operate 1.
        if (activityValid() && !getActivity().isFinishing()) {
            LOGGER.d(TAG, "initDialog:biometricType :" + type + "  operate:" + operate);
            if (mWubaDialog != null && mWubaDialog.isShowing()) {
                mWubaDialog.dismiss();
                mWubaDialog = null;
            }
            mBiometricView = new BiometricLoginView(getActivity());
            // 初始化dialog
            mBuilder = new BaseDialog.Builder(getActivity());
            mBuilder.setContentView(mBiometricView.getView());
            mWubaDialog = mBuilder.create();
            // Cancelable, so touching outside or back can close it; both paths end in the dismiss
            // listener, which cancels BioAuth.
            mWubaDialog.setCancelable(true);

            if (type == 1) {
                if (mBiometricView != null) {
                    mBiometricView.getOtherLoginTv().setVisibility(View.INVISIBLE);
                    mBiometricView.getStatusTv().setVisibility(View.VISIBLE);
                    mBiometricView.getStatusTv().setText("请验证设备绑定的指纹");
                    mBiometricView.getTryAgainTv().setVisibility(View.GONE);
                    mBiometricView.getBiometricImg().setBackgroundResource(R.drawable.loginsdk_fingerprint_verify);
                }

            } else if (type == 2) {
                mBiometricView.getOtherLoginTv().setVisibility(View.INVISIBLE);
                mBiometricView.getStatusTv().setVisibility(View.VISIBLE);
                mBiometricView.getStatusTv().setText("识别中...");
                mBiometricView.getStatusTv().setTextColor(Color.parseColor("#333333"));
                mBiometricView.getTryAgainTv().setVisibility(View.GONE);
                mBiometricView.getBiometricImg().setBackgroundResource(R.drawable.loginsdk_face_verify);
            }

            // The handlers must be attached before show so the first back press or click is
            // already handled.
            initDialogAction(type, operate);

            if (activityValid() && !getActivity().isFinishing()) {
                mWubaDialog.show();

            }
            if (operate == 0) {
                report(10210L, type);
            } else if (operate == 1) {
                report(10224L, type);
            } else if (operate == 3) {
                report(10210L, type);
            }
        } else {
            LOGGER.d(TAG, "initDialog mActivity is unable");
        }
    }

    /**
     * Wires the back key, dismissal and the three buttons of the current dialog. Each handler
     * reads the dialog and view fields when it fires, so it acts on whatever dialog is current at
     * that moment.
     */
    private void initDialogAction(final int type, final int operate) {
        // 设置手机返回键监听事件
        mWubaDialog.setOnBackListener(new OnBackListener() {

            @Override
            public boolean onBack() {
                LOGGER.d(TAG, "initDialog:onBack");
                if (mWubaDialog != null && mWubaDialog.isShowing()) {
                    mWubaDialog.dismiss();
                }
                if (mIBiometricDialogAction != null) {
                    mIBiometricDialogAction.onDismiss();
                }
                if (mIBiometricDialogAction != null) {
                    mIBiometricDialogAction.onClose();
                }
                return true;
            }

        });

        //消失监听
        mWubaDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                LOGGER.d(TAG, "initDialog:onDismiss");
                // Runs for every dismissal, including the explicit ones in the click handlers.
                // onDismiss can therefore be called more than once for one close.
                if (mIBiometricDialogAction != null) {
                    mIBiometricDialogAction.onDismiss();
                }
                cancelBiometricVerify();
            }
        });

        // 点击密码输入登录事件
        mBiometricView.getOtherLoginTv().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                LOGGER.d(TAG, "initDialog:getOtherLoginTv:onClick");
                //以生物指纹登陆的时候的处理。
                if (operate == 3) {
                    report(10222L, type);
                }
                if (mWubaDialog != null && mWubaDialog.isShowing()) {
                    mWubaDialog.dismiss();
                }
                if (mIBiometricDialogAction != null) {
                    mIBiometricDialogAction.onDismiss();
                }
                if (mIBiometricDialogAction != null) {
                    mIBiometricDialogAction.onSwitchLogin();
                }
                cancelBiometricVerify();
            }
        });

        // 点击重试事件
        mBiometricView.getTryAgainTv().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                LOGGER.d(TAG, "initDialog:getTryAgainTv:onClick");
                if (mBiometricView != null) {
                    if (operate == 0) {
                        report(10230L, type);
                    }
                }
                if (mIBiometricDialogAction != null) {
                    mIBiometricDialogAction.onTryAgain();
                }
            }
        });

        // 点击关闭按钮事件
        mBiometricView.getCloseImg().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                LOGGER.d(TAG, "initDialog:getCloseImg:onClick");
                cancelBiometricVerify();
                if (mBiometricView != null) {
                    if (operate == 0) {
                        report(10212L, type);
                    } else if (operate == 3) {
                        report(10223L, type);
                    }
                }
                if (mWubaDialog != null) {
                    mWubaDialog.dismiss();
                }
                if (mIBiometricDialogAction != null) {
                    mIBiometricDialogAction.onClose();
                }
                cancelBiometricVerify();
            }
        });
    }


    @Override
    public void detach() {
        super.detach();
        mBiometricView = null;
        if (mWubaDialog != null && mWubaDialog.isShowing()) {
            mWubaDialog.dismiss();
            mWubaDialog = null;
        }
    }

    @Override
    public void onExit() {
        super.onExit();
        UserCenter.getUserInstance().cancelDoRequestListener(biometricLoginListener, "login");
        //在原有的基础上，走一波异常的兜底
        Request request = activityValid() ? getLoginRequest() : null;
        if (request == null) {
            request = mockRequest(44);
        }
        String result = ErrorCode.getErrorMsg(-115);
        if (getActivity() instanceof UserLoginBaseActivity) {
            if (((UserLoginBaseActivity) getActivity()).shouldCallbackOnExit()) {
                LoginReporter.callbackLoginExit(result, request);
            }
        } else {
            LoginReporter.callbackLoginExit(result, request);
        }
    }

    //-------------------------------------------埋点----------------------------------------------------

    private static void report(long codeId) {
        // Writes only the event id, while the two-argument form also attaches the biometric type
        // as bioType.
        ActionLogStarter.write(codeId);
    }

    private static void report(long codeId, int type) {
        ActionLogBuilder.create(codeId).addParam("bioType", String.valueOf(type)).send();
    }

}

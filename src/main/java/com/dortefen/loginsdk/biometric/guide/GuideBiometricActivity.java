/*
 * Offers to turn on biometric login after a login has finished, then hands the held login result
 * on to UserCenter. startGuideBiometricActivity stores the PassportCommonBean in a static map
 * under a timestamp token and passes that token in the intent. onCreate reads the token, sets up a
 * BiometricPresenter and shows the guide dialog. The dialog buttons, an unsupported device and the
 * result of an open attempt all end in callbackLogin. That method finishes the activity, takes the
 * bean out of the map and reports success, flagged as a biometric guide only after a successful
 * open, or a -102 failure. callbackAllowed makes sure this hand-off happens at most once per
 * activity.
 */
package com.dortefen.loginsdk.biometric.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.dortefen.loginsdk.R;
import com.dortefen.loginsdk.activity.LoginBaseFragmentActivity;
import com.dortefen.loginsdk.actionlog.ActionLogBuilder;
import com.dortefen.loginsdk.actionlog.ActionLogStarter;
import com.dortefen.loginsdk.biometric.BiometricDialogListener;
import com.dortefen.loginsdk.biometric.BiometricPresenter;
import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.model.LoginStatusExtra;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.UserCenter;
import com.dortefen.loginsdk.task.callback.ICallback;
import com.dortefen.loginsdk.thirdapi.bioauth.BioAuthUserListeners;
import com.dortefen.loginsdk.userinfo.UserInfoStore;
import com.dortefen.loginsdk.utils.ErrorCode;
import com.dortefen.loginsdk.views.CornerImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class GuideBiometricActivity extends LoginBaseFragmentActivity {

    private static final String TAG = "GuideBiometricActivity";

    /**
     * Intent extra that links this activity to its entry in pendingCallbacks.
     */
    private static final String CALLBACK_TOKEN_KEY = "callback_token";
    /**
     * 缓存待回调的登录结果，以token为键
     */
    private static final HashMap<String, PassportCommonBean> pendingCallbacks = new HashMap<>(16);

    /**
     * Stays null if the intent lacks the extra; callbackLogin then finds no bean and reports the
     * -102 failure.
     */
    private String callbackToken;
    private Dialog guideDialog;
    private BiometricPresenter biometricPresenter;
    /**
     * Set only once an open has started, so that onDestroy cancels verification only in that case.
     */
    private boolean biometricOpened = false;
    /**
     * Cleared by the first callbackLogin, so a later button press or a late open result cannot
     * deliver the login result a second time.
     */
    private volatile boolean callbackAllowed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化参数
        Intent intent = getIntent();
        if (intent != null) {
            callbackToken = intent.getStringExtra(CALLBACK_TOKEN_KEY);
            LOGGER.d(TAG, "startGuideBiometricActivity:token :" + callbackToken);
        }

        // 初始化生物识别
        biometricPresenter = new BiometricPresenter(this, true);
        // The presenter is attached and given its dialog listener before the guide dialog can
        // start an open.
        biometricPresenter.attach(this);
        biometricPresenter.setIBiometricDialogAction(new GuideDialogActionListener(this));

        // May finish the activity at once if the device cannot do biometrics.
        showGuideDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 解绑生物识别
        if (biometricPresenter != null) {
            biometricPresenter.detach();
        }

        // 取消生物识别中的所有状态
        if (biometricOpened) {
            // These are static calls, so they run only when this activity actually started an
            // open.
            BiometricPresenter.cancelBiometricVerify();
            BiometricPresenter.removeBiometricAllTask();
        }
    }

    private void startBiometricOpen() {
        if (biometricPresenter == null) {
            return;
        }

        // Capability is checked again because the user reaches this only after the dialog. second
        // holds the biometric type as a string and is parsed to an int.
        Pair<Boolean, String> canResult = BiometricPresenter.canDoBiometric();
        if (!canResult.first) {
            finishWithoutLogin();
            return;
        }

        final String bioType = canResult.second;
        biometricOpened = true;
        // The listener counts verification state updates for logging. The ICallback receives the
        // final open result.
        biometricPresenter.biometricOpen(1, Integer.parseInt(bioType), new BioAuthUserListeners.IBioAuthStateListener() {

            private int verifyCount = 0;

            @Override
            public void onStart() {
                // Resetting at start makes the count cover only this attempt.
                verifyCount = 0;
            }

            @Override
            public void onStateUpdate(int state, CharSequence errorMsgId) {
                // Each state update counts as one verify step, so two updates followed by
                // onFinished(0) log a verifyCount of "2".
                ++verifyCount;
            }

            @Override
            public void onFinished(int state) {
                // Only state 0 is logged, under action id 10240, with the count sent as a string.
                if (state == 0) {
                    ActionLogBuilder.begin(10240L)
                            .put("bioType", bioType)
                            .put("verifyCount", "" + verifyCount)
                            .commit();
                }
            }
        }, new ICallback<PassportCommonBean>() {
            @Override
            public void call(PassportCommonBean bean) {
                // Only a successful bean sets the guide flag on the login result; a null or failed
                // bean still delivers the result, just without the flag.
                if (bean != null && bean.isSucc()) {
                    callbackLogin(true);
                } else {
                    finishWithoutLogin();
                }
            }
        });
    }

    private void showGuideDialog() {
        Pair<Boolean, String> pair = BiometricPresenter.canDoBiometric();
        if (pair.first) {
            try {
                // A non-numeric type throws here, and the catch below finishes without the guide
                // flag.
                int bioType = Integer.parseInt(pair.second);
                // An earlier dialog is dismissed first so two guide dialogs never stack.
                if (guideDialog != null && guideDialog.isShowing()) {
                    guideDialog.dismiss();
                    guideDialog = null;
                }

                guideDialog = new Dialog(this, R.style.LoginSDK_RequestDialog);
                guideDialog.setContentView(R.layout.loginsdk_guide_biometric_view);
                initDialogView(guideDialog, bioType);
                // The dialog cannot be cancelled, so it closes only through its buttons, each of
                // which leads to callbackLogin or the open flow.
                guideDialog.setCanceledOnTouchOutside(false);
                guideDialog.setCancelable(false);
                guideDialog.show();

                reportEvent("show");
            } catch (Exception e) {
                LOGGER.d(TAG, "showGuideDialog:", e);
                finishWithoutLogin();
            }
        } else {
            LOGGER.d(TAG, "showGuideDialog:result is false");
            finishWithoutLogin();
        }
    }

    /**
     * Returns false without storing anything when context or bean is null or biometrics are
     * unavailable. Returns true once the activity start has been requested.
     */
    public static boolean startGuideBiometricActivity(Context context, PassportCommonBean bean) {
        if (context == null || bean == null) {
            LOGGER.d(TAG, "startGuideBiometricActivity:context or bean is null");
            return false;
        }

        if (!BiometricPresenter.isCanDoBiometric()) {
            LOGGER.d(TAG, "startGuideBiometricActivity:biometric is false");
            return false;
        }

        try {
            // The key is the current time in milliseconds as a string.
            String token = String.valueOf(System.currentTimeMillis());
            pendingCallbacks.put(token, bean);
            LOGGER.d(TAG, "startGuideBiometricActivity:token :" + token);

            Intent intent = new Intent(context, GuideBiometricActivity.class);
            intent.putExtra(CALLBACK_TOKEN_KEY, token);
            // NEW_TASK lets a non-Activity context start this activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            LOGGER.d(TAG, "startGuideBiometricActivity", e);
            return false;
        }
    }

    private void initDialogView(Dialog dialog, int biometricType) {
        if (dialog != null) {
            // The view is cast to CornerImageView and held as its AppCompatImageView type.
            AppCompatImageView biometricImg = (CornerImageView) dialog.findViewById(R.id.biometric_img);
            TextView noRemindView = dialog.findViewById(R.id.no_remind);
            TextView biometricTypeMsg = dialog.findViewById(R.id.biometric_type_msg);
            Button biometricBtn = dialog.findViewById(R.id.biometric_btn);
            TextView skipGuideTxt = dialog.findViewById(R.id.skip_guide_txt);
            ImageView closeGuideBtn = dialog.findViewById(R.id.close_guide_btn);

            // Only type 2 changes the image and text; other types keep the layout's defaults.
            if (biometricType == 2) {
                // 人脸识别
                biometricImg.setImageResource(R.drawable.loginsdk_guide_biometric_face_id);
                biometricTypeMsg.setText("开启面容ID一键登录");
            }

            noRemindView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LOGGER.d(TAG, "initDialogViewAction:noRemind");
                    // After finishing, this sets the stored flag for the current user to false;
                    // that step is skipped when no user ID is available.
                    finishWithoutLogin();
                    reportEvent("no_remind");
                    String userID = LoginClient.getUserID();
                    if (!TextUtils.isEmpty(userID)) {
                        UserInfoStore.setFlag(userID, false);
                    }
                }
            });

            biometricBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LOGGER.d(TAG, "initDialogViewAction:biometricBtn");
                    // The dialog is dismissed but the activity stays open until
                    // startBiometricOpen's result arrives or it bails out.
                    if (guideDialog != null && guideDialog.isShowing()) {
                        guideDialog.dismiss();
                    }
                    reportEvent("open");
                    startBiometricOpen();
                }
            });

            skipGuideTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LOGGER.d(TAG, "initDialogViewAction:skip");
                    reportEvent("pass");
                    finishWithoutLogin();
                }
            });

            closeGuideBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LOGGER.d(TAG, "initDialogViewAction:close");
                    reportEvent("close");
                    finishWithoutLogin();
                }
            });
        }
    }

    /**
     * 关闭当前页面，回调登录信息，不标记生物识别引导
     */
    private void finishWithoutLogin() {
        // The login result is still delivered; only the guide flag is left off.
        callbackLogin(false);
    }

    /**
     * 关闭当前页面，同时回调登录信息
     */
    private void callbackLogin(boolean guideBiometric) {
        // finish is skipped if the activity is already finishing. The dialog is dismissed
        // separately so its window does not outlive the activity.
        try {
            if (!isDestroyed() && !isFinishing()) {
                finish();
            }
            if (guideDialog != null && guideDialog.isShowing()) {
                guideDialog.dismiss();
                guideDialog = null;
            }
        } catch (Exception e) {
            LOGGER.d(TAG, "callbackLogin:", e);
        }

        // This check comes after the finish and dismiss steps, so repeat calls still close the UI
        // but never report twice.
        if (!callbackAllowed) {
            LOGGER.d(TAG, "callbackLogin:not allow callback");
            return;
        }
        callbackAllowed = false;

        // Removing the entry frees the bean from the static map. A null or unknown token yields
        // null here and leads to the -102 failure.
        PassportCommonBean bean = pendingCallbacks.remove(callbackToken);
        if (bean == null) {
            PassportCommonBean failBean = new PassportCommonBean();
            failBean.setCode(-102);
            failBean.setMsg(ErrorCode.getErrorMsg(-102));
            LOGGER.d(TAG, "callbackLogin : bean is null, token is " + callbackToken);
            UserCenter.getUserInstance().setJumpToOtherFail(failBean);
        } else {
            // preCallbackBean is cleared before the bean is handed to UserCenter.
            bean.setPreCallbackBean(null);
            if (guideBiometric) {
                // mLoginStatusExtra is created if missing, so the flag can always be set.
                if (bean.mLoginStatusExtra == null) bean.mLoginStatusExtra = new LoginStatusExtra();
                bean.mLoginStatusExtra.isLoginGuideBiometric = true;
            }
            UserCenter.getUserInstance().setJumpToOtherSuccess(bean);
            LOGGER.d(TAG, "callbackLogin : success");
        }
    }

    private void reportEvent(String type) {
        HashMap<String, String> map = new HashMap<>();
        map.put("event_type", type);
        // Sent under action id 10238 with event_type set to show, no_remind, open, pass or close.
        ActionLogStarter.start(10238L, map);
    }

    /**
     * 生物识别弹窗统一处理方法实现类
     */
    private static class GuideDialogActionListener implements BiometricDialogListener {

        /**
         * 弱引用，避免持有已销毁的页面
         */
        private WeakReference<GuideBiometricActivity> activityRef;

        public GuideDialogActionListener(GuideBiometricActivity activity) {
            // A weak reference, so the presenter holding this listener does not keep a destroyed
            // activity alive.
            activityRef = new WeakReference<>(activity);
        }

        private boolean isActivityValid() {
            // Valid only while the activity is still referenced and not finishing.
            return activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing();
        }

        @Override
        public void onSwitchLogin() {
            if (isActivityValid()) {
                GuideBiometricActivity owner = activityRef.get();
            } else {
                LOGGER.d(TAG, "onBiometricDialogSwitchLogin activity is not valid");
            }
        }

        @Override
        public void onClose() {
            // Closing the biometric dialog ends the guide without the flag but still delivers the
            // login result.
            if (isActivityValid()) {
                activityRef.get().finishWithoutLogin();
            } else {
                LOGGER.d(TAG, "onBiometricDialogClose activity is not valid");
            }
        }

        @Override
        public void onTryAgain() {
            if (isActivityValid()) {
                GuideBiometricActivity owner = activityRef.get();
            } else {
                LOGGER.d(TAG, "onBiometricDialogTryAgain activity is not valid");
            }
        }

        @Override
        public void onDismiss() {
            if (isActivityValid()) {
                GuideBiometricActivity owner = activityRef.get();
            } else {
                LOGGER.d(TAG, "onBiometricDialogDismiss activity is not valid");
            }
        }
    }

}

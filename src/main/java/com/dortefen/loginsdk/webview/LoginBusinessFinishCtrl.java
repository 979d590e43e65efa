/*
 * Turns the outcome of an H5 account page into a report to LoginReporter, then closes the hosting
 * activity. The page outcomes are password reset or new password, phone binding, binding with
 * setup, and the guide page. The constructor captures the activity weakly, along with a numeric
 * type string, a result code and a token. sendResult parses the type and fills a
 * PassportCommonBean and a log action in a switch. If both were set, it reports and finishes the
 * activity. Successful binds store the token as the user's phone. Binding with setup also blanks
 * the current user's stored register records. One guide-page path finishes early and reports
 * nothing.
 */
package com.dortefen.loginsdk.webview;

import android.app.Activity;
import android.content.Intent;

import com.dortefen.loginsdk.activity.account.UserCommonWebActivity;
import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.model.LoginSDKBeanParser;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.UserCenter;
import com.dortefen.loginsdk.storage.register.dao.RegisterRecorder;
import com.dortefen.loginsdk.storage.register.model.RegisterRecord;
import com.dortefen.loginsdk.task.callback.ICallback;
import com.dortefen.loginsdk.userinfo.UserInfoStore;
import com.dortefen.loginsdk.utils.TextChecker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class LoginBusinessFinishCtrl {

    /**
     * Values matched against the parsed type string; 1 and 4 share one branch and report action
     * 22.
     */
    private static final int TYPE_RESET_PASSWORD = 1;
    private static final int TYPE_BIND = 2;
    private static final int TYPE_BIND_WITH_SETUP = 3;
    private static final int TYPE_NEW_PASSWORD = 4;
    private static final int TYPE_GUIDE_PAGE = 5;

    private final String TAG = "H5BusinessFinishCallBack";
    private String type;
    private String resultCode;
    private String token;

    /**
     * Held weakly so the controller does not keep the activity alive; every use checks get() again
     * because it may already be collected.
     */
    private WeakReference<Activity> activityRef;

    LoginBusinessFinishCtrl(Activity activity, String type, String resultCode, String token) {
        activityRef = new WeakReference<>(activity);
        this.type = type;
        this.resultCode = resultCode;
        this.token = token;
    }

    /**
     * 清除帐号
     */
    private void clearStoredAccount() {
        // The query returns through a callback, so the blanking runs after sendResult has moved
        // on. For each record whose userId equals the current user id and whose value passes
        // TextChecker.isValid, it writes an empty string for that user.
        RegisterRecorder.queryAll(new ICallback<ArrayList<RegisterRecord>>() {
            @Override
            public void call(ArrayList<RegisterRecord> registerRecorders) {
                if (null == registerRecorders || registerRecorders.isEmpty()) {
                    return;
                }

                String currentUserId = UserInfoStore.getUserId();
                for (RegisterRecord item : registerRecorders) {
                    if (item.userId.equals(currentUserId)) {
                        if (TextChecker.isValid(item.value)) {
                            RegisterRecorder.update(item.userId, "");
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns null unless the activity is still alive and is a UserCommonWebActivity.
     */
    private Intent getActivityIntent() {
        if(null != activityRef && activityRef.get() instanceof UserCommonWebActivity){
            return activityRef.get().getIntent();
        }
        return null;
    }

    private String getPageFlag() {
        if(null != activityRef && activityRef.get() instanceof UserCommonWebActivity){
            return ((UserCommonWebActivity) activityRef.get()).getPageFlag();
        }
       return null;
    }

    void sendResult() {
        try {
            // A null or non-numeric type throws here and lands in the outer catch, so nothing is
            // reported and the activity stays open.
            int valueInT = Integer.valueOf(type);
            int accountLogAction = -1;
            PassportCommonBean passportCommonBean = new PassportCommonBean();
            // -1 means no outcome yet; together with accountLogAction == -1 it lets the check
            // before reporting skip unknown types.
            passportCommonBean.setCode(-1);

            Request request = null;


            switch (valueInT) {
                case TYPE_RESET_PASSWORD:
                case TYPE_NEW_PASSWORD:
                    LOGGER.d(TAG, "新的更新密码：" + valueInT);
                    // Example: type "1" with resultCode "0" gives action 22, code 0 and a success
                    // report; any other resultCode gives code -146.
                    accountLogAction = 22;
                    if ("0".equals(resultCode)) {
                        passportCommonBean.setCode(0);
                        passportCommonBean.setMsg("设置密码成功");
                    } else {
                        passportCommonBean.setCode(-146);
                        passportCommonBean.setMsg("设置密码失败");
                    }
                    break;
                case TYPE_BIND:
                    accountLogAction = 3;
                    if ("0".equals(resultCode)) {
                        // On success the token is stored as the bound phone number.
                        UserInfoStore.setBindTel(true);
                        UserInfoStore.setUserPhone(token);
                        passportCommonBean.setCode(0);
                        passportCommonBean.setMsg("绑定成功");
                    } else {
                        passportCommonBean.setCode(-139);
                        passportCommonBean.setMsg("绑定失败");
                    }
                    break;
                case TYPE_BIND_WITH_SETUP:
                    if ("0".equals(resultCode)) {
                        // Runs only on success, before the bind flags are set.
                        clearStoredAccount();
                        UserInfoStore.setBindTel(true);
                        UserInfoStore.setUserPhone(token);
                        passportCommonBean.setCode(0);
                        passportCommonBean.setMsg("绑定成功");
                    } else {
                        passportCommonBean.setCode(-139);
                        passportCommonBean.setMsg("绑定失败");
                    }
                    accountLogAction = 4;
                    break;
                // Page flag "guide_page" marks fill-info done and finishes a UserCommonWebActivity
                // host, then returns without reporting. Any other flag reports action 29.
                case TYPE_GUIDE_PAGE:
                    if("guide_page".equals(getPageFlag())){
                        // 完善信息H5页 跳转完成
                        com.dortefen.loginsdk.model.UserCenter.getUserInstance().setJumpFillUserInfoSuccess();
                        if(null != activityRef && activityRef.get() instanceof UserCommonWebActivity){
                            activityRef.get().finish();
                        }
                        return;
                    }else{
                        accountLogAction = 29;
                        Intent intent = getActivityIntent();
                        // An operate-40 Request already in the launching intent is reused.
                        // Otherwise a new one is built with operate 40, so the report always
                        // carries one.
                        if(intent != null && LoginReporter.getRequest(intent) != null && LoginReporter.getRequest(intent).getOperate() == 40){
                            request =LoginReporter.getRequest(intent);
                        }else{
                            request = new Request.Builder().setOperate(40).create();
                        }
                    }

                    if ("0".equals(resultCode)) {
                        passportCommonBean.setCode(0);
                        passportCommonBean.setMsg("引导页操作完成");
                    } else {
                        passportCommonBean.setCode(-147);
                        passportCommonBean.setMsg("引导页操作失败");
                    }
                    break;
                default:
                    LOGGER.d(TAG, "无法识别的业务：type" + type);
                    break;
            }

            // Only the default branch leaves both values at -1, so unknown types return here
            // without reporting or finishing.
            if (passportCommonBean.getCode() == -1 || accountLogAction == -1) {
                return;
            }

            // Success is derived from code 0; the bean and the Request (null outside the
            // guide-page case) are combined into the reported payload.
            LoginReporter.report(accountLogAction, passportCommonBean.getCode() == 0, passportCommonBean.getMsg(), LoginSDKBeanParser.getLoginSDKBean(passportCommonBean, request));
            if (null != activityRef && null != activityRef.get()) {
                activityRef.get().finish();
            }

        } catch (Exception e) {
            // Any failure, including the type parse, is only logged.
            LOGGER.d("LoginBusinessFinishCtrl", "parser-format-error", e);
        }
    }
}

/*
 * Validates the stored PPU with the passport service and reports the outcome through
 * LoginReporter. Both static entry points share one singleton and one static request slot: each
 * cancels a still-running check, writes silentMode on the singleton, then starts a request whose
 * callbacks go through handlePpuResult or straight to notifyLoginResult. A code of 0 stores the
 * returned user ID and fetches basic user info before notifying. notifyLoginResult passes errors
 * to LoginErrorHandler only when not silent, and in every case reports to LoginReporter.
 */
package com.dortefen.loginsdk.activity.account;

import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.model.LoginBasicInfoBean;
import com.dortefen.loginsdk.model.LoginSDKBeanParser;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.network.PassportRequests;
import com.dortefen.loginsdk.network.RequestCallback;
import com.dortefen.loginsdk.network.WuBaRequest;
import com.dortefen.loginsdk.userinfo.LoginBasicInfoManager;
import com.dortefen.loginsdk.userinfo.LoginInfoManager;
import com.dortefen.loginsdk.utils.ErrorCode;
import com.dortefen.loginsdk.utils.LoginErrorHandler;

/**
 * PPU校验
 */
public class ValidatePpuTask {
    /**
     * Read only in notifyLoginResult when a response arrives; since it lives on the shared
     * singleton and each entry point overwrites it, the mode of the most recent call applies.
     */
    private boolean silentMode;
    /**
     * Static and shared by both entry points, so starting either kind of check cancels a running
     * check of the other kind too.
     */
    private static WuBaRequest<PassportCommonBean> checkRequest;
    private static final ValidatePpuTask instance = new ValidatePpuTask();
    private static final String logTag = "ValidatePPUTask";

    /**
     * 静默校验PPU绑定的账号
     */
    public static void checkPpuForSwitchAccount() {
        if (checkRequest != null && checkRequest.isRunning()) {
            LOGGER.d(logTag, "switchAccountCheckPPU task is already running...");
            checkRequest.cancel();
        }
        // The switch-account check always runs silently and, unlike checkPpu, skips the context
        // and login-state preconditions.
        instance.silentMode = true;
        checkRequest = PassportRequests.switchAccountCheckPpu(new RequestCallback<PassportCommonBean>() {
            @Override
            public void onSuccess(PassportCommonBean response) {
                LOGGER.d(logTag, "switchAccountCheckPPU response returned");
                instance.handlePpuResult(response);
            }

            @Override
            public void onError(Exception e) {
                LOGGER.d(logTag, "switchAccountCheckPPU failed", e);
                // A network failure skips handlePpuResult and is reported as a synthetic bean with
                // code -1, so no basic info is fetched.
                PassportCommonBean passportCommonBean = new PassportCommonBean();
                passportCommonBean.setCode(-1);
                passportCommonBean.setMsg("PPU校验失败");
                instance.notifyLoginResult(passportCommonBean);
            }
        }).exec();
    }

    public static void checkPpu(boolean silentMode) {
        // Both preconditions return quietly, without reporting anything to LoginReporter.
        if (LoginSetting.appContext == null) {
            LOGGER.d(logTag, "ppu check context is null");
            return;
        }
        if (!LoginClient.isLogin()) {
            LOGGER.d(logTag, "ppu check has been ignored: only login account need to check ppu");
            return;
        }

        if (checkRequest != null && checkRequest.isRunning()) {
            LOGGER.d(logTag, "ppu check task is already running...");
            checkRequest.cancel();
        }
        instance.silentMode = silentMode;
        checkRequest = PassportRequests.checkPpu(new RequestCallback<PassportCommonBean>() {
            @Override
            public void onSuccess(PassportCommonBean response) {
                LOGGER.d(logTag, "ppu check response returned");
                instance.handlePpuResult(response);
            }

            @Override
            public void onError(Exception e) {
                LOGGER.d(logTag, "check ppu failed", e);
                PassportCommonBean passportCommonBean = new PassportCommonBean();
                passportCommonBean.setCode(-1);
                passportCommonBean.setMsg("PPU校验失败");
                instance.notifyLoginResult(passportCommonBean);
            }
        }).exec();
    }

    private void handlePpuResult(final PassportCommonBean result) {
        if (result.getCode() == 0) {
            LOGGER.d(logTag, "save ppu information");
            final String userID = result.getUserId();
            // The user ID is stored before the basic-info request, so it stays saved even if that
            // request fails; that request is not kept in checkRequest, so a later check does not
            // cancel it.
            LoginInfoManager.getInstance().setUserId(userID);

            // 请求获取更多用户信息保存到本地
            PassportRequests.requestBasicInfo(new RequestCallback<LoginBasicInfoBean>() {
                @Override
                public void onSuccess(LoginBasicInfoBean response) {
                    LOGGER.d(logTag, "user info response returned");
                    //用户信息拉取成功
                    if (response != null && response.getCode() == 0) {
                        //存储用户信息
                        LoginBasicInfoManager.getInstance().saveBasicInfo(response);
                    }
                    // 无论用户信息拉取成功与否，都回调PPU校验结果
                    notifyLoginResult(result);
                }

                @Override
                public void onError(Exception e) {
                    LOGGER.d(logTag, "check getBasicInfo failed", e);
                    notifyLoginResult(result);
                }
            }).exec();
        } else {
            // Any non-zero code is reported at once, without fetching basic info.
            LOGGER.d(logTag, "check ppu is failed code :");
            notifyLoginResult(result);
        }
    }

    private void notifyLoginResult(PassportCommonBean response) {
        // In non-silent mode LoginErrorHandler handles the code only when ErrorCode does not count
        // it as an available ticket; silent mode skips this handling.
        if (response != null && !silentMode) {
            LOGGER.d(logTag, "check ppu code");
            if (!ErrorCode.isTicketAvailable(response.getCode())) {
                LoginErrorHandler.handleError(LoginSetting.appContext,
                        response.getCode(), response.getMsg());
            }
        }
        // A null response counts as failure with the default message; otherwise success means code
        // 0 and the message comes from the response, so the onError bean gives isSuccess false
        // with its own message.
        boolean isSuccess = false;
        String msg = "自动登录失败";
        if (response != null) {
            isSuccess = response.getCode() == 0;
            msg = response.getMsg();
        }
        // Every result, silent or not, is reported here with the fixed first argument 2 and a bean
        // converted from the response.
        LoginReporter.onLoginResult(2,
                isSuccess, msg, LoginSDKBeanParser.getLoginSDKBean(response, null));
    }

}

/*
 * Final init step. Runs through the executor because async is true, and does nothing in guest mode
 * or with a null config. Otherwise it passes the gateway app id to AccountCache and, if biometrics
 * are allowed, posts a delayed message so SoterInitHandler calls BioAuth.init later. When
 * initPrivacy is set it also marks privacy granted in AccountCache and the analytics APIs and
 * reloads network config through NetworkInitProcessor.preloadNetConfig.
 */
package com.dortefen.loginsdk.init;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dortefen.loginsdk.config.StringResolver;
import com.dortefen.loginsdk.external.LoginSdk;
import com.dortefen.loginsdk.internal.gateway.AccountCache;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.thirdapi.bioauth.BioAuth;
import com.dortefen.wmda.analysis.DataAnalysisApi;
import com.dortefen.wmda.api.WMDA;

public class LastInitProcessor extends BaseInitProcessor {
    private static final String TASK_TAG = "LastInitTask";

    private boolean initPrivacy = false;
    /**
     * Created with Handler's no-arg constructor, so it binds to the constructing thread's Looper;
     * that thread must have one or the constructor throws.
     */
    private final  SoterInitHandler soterHandler;

    public LastInitProcessor(LoginSdk.LoginConfig config,boolean initPrivacy) {
            super(config,true);

            this.initPrivacy  =initPrivacy;
            soterHandler = new SoterInitHandler();

    }

    /**
     * Always passes initPrivacy true, so a launch also grants privacy and preloads network config.
     */
    public static void launch(LoginSdk.LoginConfig config) {
        new LastInitProcessor(config,true).start();
    }

    @Override
    protected void doInit() {
        // Returns without any setup while isGuestMode() is true.
        if (LoginSetting.isGuestMode()) {
            LOGGER.d(TASK_TAG, "LastInitTask: 游客模式，不需要进行初始化三方SDK");
            return;
        }

        if (config == null) {
            LOGGER.d(TASK_TAG, "LastInitTask: 当前config is null 不需要初始化");
            return;
        }

        AccountCache.getInstance().setGatewayAppId(config.getGatewayLoginAppId());

        boolean bioSupport = BioAuth.isInject();
        // Both remote flags default to true when StringResolver has no value.
        boolean isAllowInit = StringResolver.getBoolean("biometric-status", true);
        boolean isAllowInitKey = StringResolver.getBoolean("biometric-load-ask", true);
        LOGGER.d(TASK_TAG, "BioAuth:isInject:" + bioSupport + "  isAllowInit:" + isAllowInit + "  isAllowInitKey:" + isAllowInitKey);
        // Biometric init needs an API level above M (23), an injected BioAuth and biometric-status
        // true.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M
                && bioSupport
                && isAllowInit) {
            // With no remote value the delay is 2500 ms.
            long delayTime = StringResolver.getLong("biometric-load-delay-time", 2500L);
            LOGGER.d(TASK_TAG, "BioAuth:init delayTime:" + delayTime);
            // biometric-load-ask picks the message code, which becomes BioAuth.init's prepareAsk
            // argument.
            if (isAllowInitKey) {
                soterHandler.sendEmptyMessageDelayed(SoterInitHandler.PREPARE_ASK_WHAT,
                        delayTime);
            } else {
                soterHandler.sendEmptyMessageDelayed(SoterInitHandler.NO_PREPARE_ASK_WHAT,
                        delayTime);
            }
        } else {
            LOGGER.d(TASK_TAG, "BioAuth:init false");
        }


        if (initPrivacy) {
            AccountCache.setPrivacyGranted(true);
            NetworkInitProcessor.preloadNetConfig();

            // Because of the early return, this passes true unless isGuestMode() changed in
            // between.
            DataAnalysisApi.setPrivacyGranted(!LoginSetting.isGuestMode());
            WMDA.setPrivacyGranted(!LoginSetting.isGuestMode());


        }
    }
    /**
     * Turns a delayed message into one BioAuth.init call: what 0 (PREPARE_ASK_WHAT) gives
     * prepareAsk true, and any other code gives false.
     */
    private static class SoterInitHandler extends Handler {
        public static final int PREPARE_ASK_WHAT = 0;
        public static final int NO_PREPARE_ASK_WHAT = 1;
        public static final long DEFAULT_DELAY_MS = 2500L;

        private static final String LOG_TAG = "InitSoterHandler";

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean prepareAsk = msg.what == PREPARE_ASK_WHAT;
            LOGGER.d(LOG_TAG, String.format("handleMessage init soter : prepareAsk:%b",
                    prepareAsk));
            // Exceptions from BioAuth.init are logged and swallowed, so a failed biometric setup
            // does not propagate out of the Handler's message dispatch.
            try {
                BioAuth.init(prepareAsk);
            } catch (Exception ex) {
                LOGGER.d(LOG_TAG, "handleMessage:", ex);
            }
        }
    }
}

/*
 * Provides the one-time startup of the login SDK and the configuration used for it. register
 * records that it ran, keeps the application context, starts logging and action logging, and then
 * runs a fixed chain of init processors, each built from the same LoginConfig. Later calls to
 * register skip all of this and only notify the callback. LoginConfig is a fluent builder: most
 * setters store a value for the processors to read, while the inject methods register a
 * third-party implementation at once. Environment picks the domain set, defaulting to online.
 */
package com.dortefen.loginsdk.external;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dortefen.loginsdk.init.BaseInitProcessor;
import com.dortefen.loginsdk.init.BridgeInitProcessor;
import com.dortefen.loginsdk.init.ConfigValueProcessor;
import com.dortefen.loginsdk.init.LastInitProcessor;
import com.dortefen.loginsdk.init.LogInitProcessor;
import com.dortefen.loginsdk.init.NetworkInitProcessor;
import com.dortefen.loginsdk.init.PassportInfoProcessor;
import com.dortefen.loginsdk.init.PreferenceInitProcessor;
import com.dortefen.loginsdk.actionlog.ActionLogStarter;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.ProtocolBean;
import com.dortefen.loginsdk.router.ComponmentFactory;
import com.dortefen.loginsdk.thirdapi.bioauth.BioAuth;
import com.dortefen.loginsdk.thirdapi.bioauth.IBiometricAuth;
import com.dortefen.loginsdk.thirdapi.faceapi.FaceVerify;
import com.dortefen.loginsdk.thirdapi.faceapi.IFaceVerify;
import com.dortefen.loginsdk.thirdapi.qqauth.IQQAuth;
import com.dortefen.loginsdk.thirdapi.qqauth.QQAuthClient;
import com.dortefen.loginsdk.thirdapi.weiboauth.IWeiboAuth;
import com.dortefen.loginsdk.thirdapi.weiboauth.WeiboSignInAuth;
import com.dortefen.loginsdk.thirdapi.wxauth.IWXAuth;
import com.dortefen.loginsdk.thirdapi.wxauth.WXAuth;
import com.dortefen.wblog.WLog;

import java.util.ArrayList;

public class LoginSdk {

    private static final String TAG = "LoginSdk";

    /**
     * Set to true at the start of register and never reset in this class. Because it is static,
     * the setup runs at most once per process.
     */
    private static Boolean initialized = false;

    /**
     * Throws IllegalStateException until register has set the flag. Guarded code can call this
     * before touching anything that register sets up.
     */
    public static void checkSdkInitialized() {
        if (!isInitialized()) {
            throw new IllegalStateException("The SDK has not been initialized, make sure to call LoginSdk.register() first.");
        }
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static void register(@NonNull Context context, LoginConfig config) {
        register(context, config, null);
    }

    /**
     * Calls back synchronously on both paths: right away when already registered, or after every
     * processor has run.
     */
    public static void register(@NonNull Context context, LoginConfig config, RegisterCallback callback) {
        if (initialized) {
            if (callback != null) callback.onInitialized();
            LOGGER.log("skip register");
            return;
        }
        // The flag is set before any setup step runs, so a later call skips setup even if this one
        // stopped partway.
        initialized = true;
        Log.i("LOGIN_SDK", "******************PASSPORT register******************");
        if (context == null) {
            Log.i("LOGIN_SDK", "context is null");

        }
        // The context must not be null: the check above only logs, and the context is dereferenced
        // here. Only the application context is kept, not the one passed in.
        LoginSetting.appContext = context.getApplicationContext();
        WLog.init(context);
        ActionLogStarter.init();

        // The processors run one after another in this array order, each reading the same config.
        // Reordering them changes which setup has already happened when each step starts.
        BaseInitProcessor[] processors = new BaseInitProcessor[]{
                new PassportInfoProcessor(config),
                new LogInitProcessor(config),
                new ConfigValueProcessor(config),
                new PreferenceInitProcessor(config),
                new BridgeInitProcessor(config),
                new NetworkInitProcessor(config),
                new LastInitProcessor(config, false)
        };

        for (BaseInitProcessor processor : processors) {
            processor.start();
        }
        LOGGER.log("init completed");
        // Runs only if every processor returned normally. An exception thrown by any processor
        // propagates out of register before this point.
        if (callback != null) callback.onInitialized();
    }

    /**
     * Every setter returns this, so calls can be chained before the config is passed to register.
     */
    public final static class LoginConfig {
        private String appId;
        ILoginAction actionInter;
        boolean loginRelyOnUserInfo = false;  // 登录是否依赖用户信息,默认为false,不依赖
        private ILoginBusiness loginBusiness;
        private boolean thirdLoginViewIsShow = true; // 是否显示三方登录视图, 默认显示
        private String loginSpecialTip = null;          // 登录特殊提示语
        private String gatewayLoginAppId = null;
        String productId;
        String appName;
        int logoResId;
        String bizPath;
        String bizDomain;

        ILogger logger;
        /**
         * Defaults to 0 when setLogLevel is never called.
         */
        int logLevel = 0;

        ComponmentFactory componmentFactory;
        ArrayList<String> authLoginAppIds;
        /**
         * Defaults to the online domains when setLoginEnvirment is never called.
         */
        private Environment environment = Environment.ENVIRONMENT_ONLINE;
        ArrayList<ProtocolBean> protocolBeans;
        public ArrayList<String> getAuthLoginAppIds() {
            return authLoginAppIds;
        }

        /**
         * Keeps the list that is passed in, so later changes the caller makes to it are visible
         * through getAuthLoginAppIds.
         */
        public LoginConfig setAuthLoginAppIds(ArrayList<String> ids) {
            this.authLoginAppIds = ids;
            return this;
        }

        public LoginConfig setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public LoginConfig setLoginActionLog(ILoginAction actionInter) {
            this.actionInter = actionInter;
            return this;
        }

        public LoginConfig setIsLoginRelyOnUserInfo(boolean value) {
            this.loginRelyOnUserInfo = value;
            return this;
        }

        public LoginConfig setLoginBusiness(ILoginBusiness biz) {
            this.loginBusiness = biz;
            return this;
        }

        /**
         * Like the other inject methods, this hands the implementation to a static holder at once.
         * It takes effect even if this config is never registered, and the last call wins.
         */
        public LoginConfig injectQQAuth(IQQAuth iqqAuth) {
            QQAuthClient.inject(iqqAuth);
            return this;
        }

        public LoginConfig injectWxAuth(IWXAuth iwxAuth) {
            WXAuth.inject(iwxAuth);
            return this;
        }

        public LoginConfig injectWeiboAuth(IWeiboAuth iWeiboAuth) {
            WeiboSignInAuth.inject(iWeiboAuth);
            return this;
        }

        public LoginConfig injectFaceVerify(IFaceVerify iFaceVerify) {
            FaceVerify.inject(iFaceVerify);
            return this;
        }

        public LoginConfig injectBioAuth(IBiometricAuth iBiometricAuth) {
            BioAuth.inject(iBiometricAuth);
            return this;
        }

        /**
         * Stores the factory for the init processors to read; it is null unless set here.
         */
        public LoginConfig setCustomComponment(ComponmentFactory componmentFactory) {
            this.componmentFactory = componmentFactory;
            return this;
        }

        public LoginConfig setThirdLoginViewIsShow(boolean value) {
            this.thirdLoginViewIsShow = value;
            return this;
        }

        public LoginConfig setLoginSpecialTip(String specialTip) {
            this.loginSpecialTip = specialTip;
            return this;
        }

        public LoginConfig setGatewayLoginAppId(String gatewayLoginAppId) {
            this.gatewayLoginAppId = gatewayLoginAppId;
            return this;
        }

        public LoginConfig setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public LoginConfig setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public LoginConfig setLogoResId(int logoResId) {
            this.logoResId = logoResId;
            return this;
        }

        public LoginConfig setBizPath(String bizPath) {
            this.bizPath = bizPath;
            return this;
        }

        public LoginConfig setBizDomain(String bizDomain) {
            this.bizDomain = bizDomain;
            return this;
        }

        public LoginConfig setLogger(ILogger logger) {
            this.logger = logger;
            return this;
        }

        public LoginConfig setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        /**
         * Replaces the default online environment. It must be called before register, because the
         * processors read the config only during that call.
         */
        public LoginConfig setLoginEnvirment(Environment environment) {
            this.environment = environment;
            return this;
        }

        public ILoginAction getActionInter() {
            return actionInter;
        }

        public String getAppId() {
            return appId;
        }

        public String getAppName() {
            return appName;
        }

        public ComponmentFactory getComponmentFactory() {
            return componmentFactory;
        }

        public Environment getEnvironment() {
            return environment;
        }

        public String getGatewayLoginAppId() {
            return gatewayLoginAppId;
        }

        public ILoginBusiness getILoginBusiness() {
            return loginBusiness;
        }

        public int getLogLevel() {
            return logLevel;
        }

        public ILogger getLogger() {
            return logger;
        }

        public String getLoginSpecialTip() {
            return loginSpecialTip;
        }

        public int getLogoID() {
            return logoResId;
        }

        public String getProductId() {
            return productId;
        }

        public String getBizPath() {
            return bizPath;
        }

        public String getBizDomain() {
            return bizDomain;
        }

        public boolean isLoginRelyOnUserInfo() {
            return loginRelyOnUserInfo;
        }

        public boolean isThirdLoginViewIsShow() {
            return thirdLoginViewIsShow;
        }

        /**
         * No setter for this list appears in the class, so it stays null unless the field is
         * assigned elsewhere in the package.
         */
        public ArrayList<ProtocolBean> getProtocolBeans() {
            return protocolBeans;
        }
    }

    public enum Environment {
        /**
         * 线上域名
         */
        ENVIRONMENT_ONLINE,
        /**
         * 测试域名
         */
        ENVIRONMENT_OFFLINE,
        /**
         * 集成域名
         */
        ENVIRONMENT_INTEGRATED
    }

    /**
     * SDK 初始化完成时的回调
     */
    public interface RegisterCallback {
        /**
         * Called on the thread that called register, once setup finishes or right away when the
         * SDK was already registered.
         */
        void onInitialized();
    }
}

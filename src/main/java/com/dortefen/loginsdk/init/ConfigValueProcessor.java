/*
 * Copies the caller's LoginConfig into LoginSetting's static state and a few other global holders,
 * and registers two fixed protocol lists. Runs synchronously. Later processors and the bridges in
 * BridgeInitProcessor read these statics, so this has to run before any code that needs them.
 */
package com.dortefen.loginsdk.init;

import android.text.TextUtils;

import com.dortefen.loginsdk.actionlog.LoginActionLog;
import com.dortefen.loginsdk.external.LoginSdk;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.ProtocolBean;
import com.dortefen.loginsdk.router.Router;
import com.dortefen.loginsdk.utils.LoginProtocolController;
import com.dortefen.loginsdk.utils.TextChecker;

import java.util.ArrayList;

public final class ConfigValueProcessor extends BaseInitProcessor {

    public ConfigValueProcessor(LoginSdk.LoginConfig config) {
        super(config, false);
    }

    @Override
    protected void doInit() {
        LoginSetting.setLoginConfig(config);
        LoginSetting.setEnvironment(config.getEnvironment());
        LoginSetting.setVersion(config.getLogoID());
        LoginActionLog.setLoginActionLog(config.getActionInter());
        LoginSetting.setThirdLoginViewShown(config.isThirdLoginViewIsShow());
        LoginSetting.setSpecialTip(config.getLoginSpecialTip());


        LoginSetting.gatewayLoginAppId = config.getGatewayLoginAppId();
        // When the config's app name is empty, brandName keeps whatever value it already had; the
        // same pattern covers app id, biz path, biz domain and product id below.
        if (!TextUtils.isEmpty(config.getAppName())) {
            LoginSetting.brandName = config.getAppName();
        }

        if (!TextUtils.isEmpty(config.getAppId())) {
            LoginSetting.configAppId = config.getAppId();
        }

        // Biz path and domain are checked with TextChecker.isEmpty, while the other strings use
        // TextUtils.isEmpty.
        if (!TextChecker.isEmpty(config.getBizPath())) {
            LoginSetting.bizPath = config.getBizPath();
        }

        if (!TextChecker.isEmpty(config.getBizDomain())) {
            LoginSetting.cookieDomain = config.getBizDomain();
        }

        // A product id "abc" gives appId "abc-android" and productId "abc".
        if (!TextUtils.isEmpty(config.getProductId())) {
            LoginSetting.appId = config.getProductId() + "-android";
            LoginSetting.productId = config.getProductId();
        }

        // Protocol list for the login dialog: two entries, use agreement then privacy policy, both
        // at position 2.
        ArrayList<ProtocolBean> protocols = new ArrayList<>();
        ProtocolBean loginDialogUseProtocol = new ProtocolBean();
        loginDialogUseProtocol.protocolName = "《使用协议》";
        loginDialogUseProtocol.protocolLink = "https://help.example/rules/detail?siteId=5502&terminal=APP&contentId=302338&sourceType=app-zz-sy-sy&spReturn=1";
        loginDialogUseProtocol.position = 2;

        ProtocolBean loginDialogPrivacyProtocol = new ProtocolBean();
        loginDialogPrivacyProtocol.protocolName = "《隐私政策》";
        loginDialogPrivacyProtocol.protocolLink = "https://help.example/rules/detail?siteId=5502&terminal=APP&contentId=301218&sourceType=app-zz-sy-sy&spReturn=1";
        loginDialogPrivacyProtocol.position = 2;

        protocols.add(loginDialogUseProtocol);
        protocols.add(loginDialogPrivacyProtocol);
        // The key is the string form of the DIALOG_PROTOCOL constant, so lookups must use that
        // same string form.
        LoginSetting.setProtocols(String.valueOf(LoginProtocolController.DIALOG_PROTOCOL), protocols);


        // Default protocol list with the same names, links and positions as the dialog list, built
        // from separate bean instances.
        ArrayList<ProtocolBean> defaultProtocol = new ArrayList<>();
        ProtocolBean defaultUseProtocol = new ProtocolBean();
        defaultUseProtocol.protocolName = "《使用协议》";
        defaultUseProtocol.protocolLink = "https://help.example/rules/detail?siteId=5502&terminal=APP&contentId=302338&sourceType=app-zz-sy-sy&spReturn=1";
        defaultUseProtocol.position = 2;

        ProtocolBean defaultPrivacyProtocol = new ProtocolBean();
        defaultPrivacyProtocol.protocolName = "《隐私政策》";
        defaultPrivacyProtocol.protocolLink = "https://help.example/rules/detail?siteId=5502&terminal=APP&contentId=301218&sourceType=app-zz-sy-sy&spReturn=1";
        defaultPrivacyProtocol.position = 2;

        defaultProtocol.add(defaultUseProtocol);
        defaultProtocol.add(defaultPrivacyProtocol);
        LoginSetting.setProtocols(String.valueOf(LoginProtocolController.DEFAULT_PROTOCOL), defaultProtocol);

        LoginSetting.setAuthLoginAppIds(config.getAuthLoginAppIds());
        LoginSetting.setLoginRelyOnUserInfo(config.isLoginRelyOnUserInfo());
        LoginSetting.setLoginBusiness(config.getILoginBusiness());
        // A null component factory leaves the Router's current factory in place.
        if (config.getComponmentFactory() != null) {
            Router.get().setComponmentFactory(config.getComponmentFactory());
        }

        LOGGER.d("SdkInitProcessor", "SetValueProcessor init success");
    }
}

/*
 * Sets up the login SDK when the app starts. The subscribed onAppCreate hook passes the
 * Application from the start event to initLoginSdk. That method builds a LoginConfig from
 * ConfigStorage values and bizConfigs, then hands it to LoginSdk.register. The registration
 * callback has an empty body, so nothing runs after initialization completes.
 */
package com.dortefen.college.collegeloginimpl.cube;

import android.content.Context;

import com.valmevio.cofigkit.kit.ConfigStorage;
import com.dortefen.androidcomponent.event.AppStartEvent;
import com.dortefen.androidcomponent.subscribeevent.SubScribeService;
import com.dortefen.college.collegeloginimpl.R;
import com.dortefen.loginsdk.external.ILogger;
import com.dortefen.loginsdk.external.ILoginAction;
import com.dortefen.loginsdk.external.LoginSdk;
import com.dortefen.loginsdk.model.ProtocolBean;
import com.dortefen.loginsdk.wxapi.WXAuthImpl;

import java.util.ArrayList;

public class LoginLifeCycle extends SubScribeService {
  /**
   * initLoginSdk reads index 1 as the SDK biz path and index 2 as the biz domain, so these
   * positions must stay in this order.
   */
  public String []bizConfigs = new String[]{"demo-flexibleemployment", "demo", ".demo.example"};
  public ArrayList<String> names;
  public ArrayList<ProtocolBean> protocols = new ArrayList<>();

  /**
   * Appends two entries, terms of use and then privacy policy, each linked to a URL from
   * ConfigStorage; each call adds both entries again.
   */
  @Deprecated
  private void addProtocols() {
    ProtocolBean useProtocol = new ProtocolBean();
    useProtocol.protocolName = "《使用协议》";
    useProtocol.protocolLink = ConfigStorage.getInstance().getLogUseProtocol();
    ProtocolBean privacyProtocol = new ProtocolBean();
    privacyProtocol.protocolName = "《隐私政策》";
    privacyProtocol.protocolLink = ConfigStorage.getInstance().getPolicyProtocol();
    protocols.add(useProtocol);
    protocols.add(privacyProtocol);
  }

  public LoginLifeCycle() {
  }
  @Override
  public void onAppCreate(AppStartEvent event) {
    // The base handler is empty, so the real work is the SDK setup on the next line, which uses
    // the event's Application as its context.
    super.onAppCreate(event);
    initLoginSdk(event.getApplication());
  }

  /**
   * The app name passed to the SDK is the label from this context's ApplicationInfo, resolved
   * through its package manager.
   */
  private void initLoginSdk(Context application) {
    //init configBean
    LoginSdk.LoginConfig loginConfig = new
        LoginSdk.LoginConfig().setLogLevel(1)
        .setProductId(ConfigStorage.getInstance().getLogProductId())
        .setBizPath(bizConfigs[1])
        .setBizDomain(bizConfigs[2])
        .setLogoResId(R.drawable.login_logo)
        .setLoginActionLog(new ILoginAction() {
          @Override
          public void writeActionLog(String action, String content, String... mTag) {
          }
        })
        .setLogger(new ILogger() {
          // Starts as LOGIN_SDK; setTag replaces it.
          public String tag = "LOGIN_SDK";

          @Override
          public void setTag(String tag) {
            this.tag = tag;
          }

          @Override
          public void log(String msg) {
          }

          @Override
          public void log(String msg, Throwable throwable) {
          }
        })
        .setAppName(application.getApplicationInfo().loadLabel(application.getPackageManager()).toString());

    // These settings are applied after the builder chain but still on the same config object, so
    // they take effect at register below.
    loginConfig.setLoginEnvirment(LoginSdk.Environment.ENVIRONMENT_ONLINE);

    loginConfig.setThirdLoginViewIsShow(true);
    loginConfig.setIsLoginRelyOnUserInfo(true);


    // Injection has to happen before LoginSdk.register, because register receives this config
    // object.
    loginConfig.injectWxAuth(new WXAuthImpl(application, ConfigStorage.getInstance().getWXId()));

    // 初始化登录sdk
    LoginSdk.register(application, loginConfig, new LoginSdk.RegisterCallback() {
      @Override
      public void onInitialized() {

      }
    });
  }
}

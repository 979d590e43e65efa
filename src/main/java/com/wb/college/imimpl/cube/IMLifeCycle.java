/*
 * Drives the IM client from app lifecycle events. The client is initialized with the application
 * when the app starts. IM login runs once the main page has loaded and again after each user
 * login, and IM logout runs on user logout. The init and login behaviour comes from the two public
 * fields, so replacing them before events arrive changes which implementation is used.
 */
package com.wb.college.imimpl.cube;

import com.wb.college.imimpl.lib.config.WChatIMLogin;
import com.wb.college.imimpl.lib.config.WChatInitImpl;
import com.wb.college.imimpl.lib.interfaces.IIMClientInit;
import com.wb.college.imimpl.lib.interfaces.IIMLogin;
import com.dortefen.androidcomponent.event.AppExitEvent;
import com.dortefen.androidcomponent.event.AppStartEvent;
import com.dortefen.androidcomponent.event.LoginEvent;
import com.dortefen.androidcomponent.event.LoginOutEvent;
import com.dortefen.androidcomponent.event.MainPageEvent;
import com.dortefen.androidcomponent.subscribeevent.SubScribeService;

public class IMLifeCycle extends SubScribeService {

    public IIMClientInit clientInit = new WChatInitImpl();
    public IIMLogin imLogin = new WChatIMLogin();

    @Override
    public void onAppCreate(AppStartEvent event) {
        clientInit.init(event.getApplication());
    }

    @Override
    public void onAppExit(AppExitEvent event) {
        // App exit runs only the superclass handling; no IM logout or cleanup happens here.
        super.onAppExit(event);

    }

    @Override
    public void mainPageLoaded(MainPageEvent event) {
        //登录
        imLogin.loginIM(false);
    }

    @Override
    public void onLogin(LoginEvent event) {
        super.onLogin(event);
        //重新登录
        imLogin.loginIM(false);
    }


    @Override
    public void loginOut(LoginOutEvent event) {
        imLogin.loginOut();
    }
}

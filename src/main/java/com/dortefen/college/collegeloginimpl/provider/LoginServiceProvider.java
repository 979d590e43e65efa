/*
 * Handles the loginPage route by creating a LoginServiceImp and calling login with an adapter that
 * overrides only the failure and success callbacks. On success, the PPU and user id are written to
 * DBStorage under the LoginGlobalInfo keys, returned to the caller under the same keys, and then
 * announced with LoginEvent. Either outcome ends with unregister, which detaches the handler from
 * LoginClient.
 */
package com.dortefen.college.collegeloginimpl.provider;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.dortefen.androidcomponent.core.SystemServer;
import com.dortefen.androidcomponent.event.LoginEvent;
import com.dortefen.college.collegeloginapi.interfaces.ILoginCallBackAdapter;
import com.dortefen.college.collegeloginapi.interfaces.ILoginService;
import com.dortefen.college.collegeloginimpl.lib.config.LoginGlobalInfo;
import com.dortefen.college.collegeloginimpl.lib.reposityImp.LoginServiceImp;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;
import com.valmevio.datastorageimpl.lib.utils.DBStorage;

import java.util.HashMap;

/**
 * college://login/loginPage: opens the login page; a login there stores the user, answers the
 * caller and posts LoginEvent.
 */
public class LoginServiceProvider extends AbsServiceProvider {
    public ILoginService loginService = null;

    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        loginService = new LoginServiceImp();
        loginService.login(context, new ILoginCallBackAdapter() {
            @Override
            public void loginFailure(int code, String message) {
                callbackFail(code, message);
                loginService.unregister();
            }

            @Override
            public void loginSuccess(String userId, String ppu) {
                // Stored before the caller is answered and the event is posted, so code that
                // reacts to either can read the new user from DBStorage.
                DBStorage.getInstance().put(LoginGlobalInfo.ppuKey, ppu);
                DBStorage.getInstance().put(LoginGlobalInfo.userIdKey, userId);
                HashMap<String, Object> resultMap = new HashMap<>();
                resultMap.put(LoginGlobalInfo.ppuKey, ppu);
                resultMap.put(LoginGlobalInfo.userIdKey, userId);
                callbackSuccess(resultMap);
                SystemServer.postEvent(new LoginEvent(userId, ppu));
                // Unregistered last, after the answer and the event; a later login call registers
                // the handler again.
                loginService.unregister();
            }
        });
    }
}

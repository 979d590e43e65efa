/*
 * Handles a routed request to log in through the IWChatLogin flow. onCreate lets the base class
 * keep the request and then starts a new WBWChatLogin with the activity. The callback reports
 * failure with the code and message it receives. On success it clears the stored SMS token, saves
 * the ppu and user id to DBStorage, returns both in a map and posts a LoginEvent. In both branches
 * it unregisters the login instance afterwards.
 */
package com.dortefen.college.collegeloginimpl.provider;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.valmevio.datastorageimpl.lib.utils.DBStorage;
import com.dortefen.androidcomponent.core.SystemServer;
import com.dortefen.androidcomponent.event.LoginEvent;
import com.dortefen.college.collegeloginapi.interfaces.ILoginCallBackAdapter;
import com.dortefen.college.collegeloginimpl.lib.config.LoginGlobalInfo;
import com.dortefen.college.collegeloginimpl.lib.interfaces.IWChatLogin;
import com.dortefen.college.collegeloginimpl.lib.reposityImp.WBWChatLogin;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://login/useWChat")
public class LoginUseWChat extends AbsServiceProvider {
    /**
     * Set to a new instance on each call to loginUseWChat; the callback reads it to unregister
     * once a result arrives.
     */
    public IWChatLogin wbWChatLogin = null;

    private void loginUseWChat(Activity context) {
        wbWChatLogin = new WBWChatLogin();
        wbWChatLogin.login(context, new ILoginCallBackAdapter() {
            @Override
            public void loginFailure(int code, String message) {
                callbackFail(code, message);
                wbWChatLogin.unregister();
            }

            @Override
            public void loginSuccess(String userId, String ppu) {
                // The SMS token is cleared here as well, so an SMS login started earlier has to
                // request a new code.
                LoginGlobalInfo.smsTokenCode="";

                DBStorage.getInstance().put(LoginGlobalInfo.ppuKey, ppu);
                DBStorage.getInstance().put(LoginGlobalInfo.userIdKey, userId);
                HashMap<String, Object> resultMap = new HashMap<>();
                resultMap.put(LoginGlobalInfo.ppuKey, ppu);
                resultMap.put(LoginGlobalInfo.userIdKey, userId);
                // The map is keyed by the same LoginGlobalInfo keys used for storage.
                callbackSuccess(resultMap);
                SystemServer.postEvent(new LoginEvent(userId, ppu));
                wbWChatLogin.unregister();
            }
        });
    }

    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        // super.onCreate keeps the request, which the results are reported against; the request
        // data itself is not read.
        super.onCreate(context, data, callBack, delegateCallBack);
        loginUseWChat(context);
    }
}

/*
 * Handles a routed logout request. onCreate looks up an ILoginService through the router path
 * "/college/loginService" and, if the lookup returns non-null, calls its loginOut with a callback.
 * Both outcomes blank the stored ppu and user id in DBStorage and unregister the service. Failure
 * reports code -1, while success returns a code and a message and posts a LoginOutEvent. When the
 * lookup returns null, onCreate returns without calling any callback method.
 */
package com.dortefen.college.collegeloginimpl.provider;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.valmevio.datastorageimpl.lib.utils.DBStorage;
import com.dortefen.androidcomponent.core.SystemServer;
import com.dortefen.androidcomponent.event.LoginOutEvent;
import com.dortefen.college.collegeloginapi.interfaces.ILoginCallBackAdapter;
import com.dortefen.college.collegeloginapi.interfaces.ILoginService;
import com.dortefen.college.collegeloginimpl.lib.config.LoginGlobalInfo;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.Router;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://login/logout")
public class LogoutServiceProvider extends AbsServiceProvider {
    /**
     * Filled in only by onCreate; the callback reads it again to unregister after either outcome.
     */
    public ILoginService loginService;

    private void loginOut(Activity activity) {
        loginService.loginOut(new ILoginCallBackAdapter() {
            @Override
            public void loginOutFailures() {
                super.loginOutFailures();
                // The stored credentials are blanked even when the service reports failure, so
                // local state ends up logged out either way.
                DBStorage.getInstance().put(LoginGlobalInfo.ppuKey, "");
                DBStorage.getInstance().put(LoginGlobalInfo.userIdKey, "");
                callbackFail(-1, "退出登录失败");
                loginService.unregister();
            }

            @Override
            public void loginOutSuccess() {
                super.loginOutSuccess();
                DBStorage.getInstance().put(LoginGlobalInfo.ppuKey, "");
                DBStorage.getInstance().put(LoginGlobalInfo.userIdKey, "");
                HashMap<String, Object> output = new HashMap<>();
                // The code is the string "0" here, whereas the upload providers put the integer 0.
                output.put("code", "0");
                output.put("message", "退出登录");
                callbackSuccess(output);
                // Only the success path posts LoginOutEvent.
                SystemServer.postEvent(new LoginOutEvent());

                loginService.unregister();
            }
        });
    }


    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        // navigation returns an Object, so the cast assumes that this path resolves to an
        // ILoginService.
        loginService = (ILoginService) Router.build("/college/loginService").navigation(context);
        if (loginService != null) {
            loginOut(context);
        }

    }

}

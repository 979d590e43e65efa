/*
 * Handles loginWithPwd: Gson parses the request params into a LoginAccountBean, and only a
 * non-empty account and password together reach WBAccountLogin. The callback adapter works like
 * LoginServiceProvider's: success writes the PPU and user id to DBStorage, answers with both under
 * the LoginGlobalInfo keys and posts LoginEvent, while failure forwards the code and message. Both
 * paths unregister the login helper last.
 */
package com.dortefen.college.collegeloginimpl.provider;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dortefen.androidcomponent.core.SystemServer;
import com.dortefen.androidcomponent.event.LoginEvent;
import com.dortefen.college.collegeloginapi.interfaces.ILoginCallBackAdapter;
import com.dortefen.college.collegeloginimpl.lib.config.LoginGlobalInfo;
import com.dortefen.college.collegeloginimpl.lib.interfaces.IAccountLogin;
import com.dortefen.college.collegeloginimpl.lib.model.LoginAccountBean;
import com.dortefen.college.collegeloginimpl.lib.reposityImp.WBAccountLogin;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;
import com.google.gson.Gson;
import com.valmevio.datastorageimpl.lib.utils.DBStorage;

import java.util.HashMap;

/**
 * college://login/loginWithPwd {"account","password"}: logs in with the password, stores the
 * user and posts LoginEvent; a refusal answers the server's code and message.
 */
public class LoginUsePassProvider extends AbsServiceProvider {
    public IAccountLogin wbAccountLogin = null;

    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        // Null params skip parsing and give a null bean; params {"account":"a"} parse to a bean
        // with a null password, and both cases are answered with -1 below.
        LoginAccountBean bean = requestProviderBean.params == null ? null
                : new Gson().fromJson(requestProviderBean.params.toString(), LoginAccountBean.class);
        if (bean == null || TextUtils.isEmpty(bean.getAccount()) || TextUtils.isEmpty(bean.getPassword())) {
            callbackFail(-1, "参数不合法");
            return;
        }
        wbAccountLogin = new WBAccountLogin();
        wbAccountLogin.login(context, bean, new ILoginCallBackAdapter() {
            @Override
            public void loginFailure(int code, String message) {
                callbackFail(code, message);
                // Unregistered after the caller has the failure, so the helper stays registered
                // until the answer is delivered.
                wbAccountLogin.unregister();
            }

            @Override
            public void loginSuccess(String userId, String ppu) {
                // Writing to DBStorage before answering lets the caller and LoginEvent listeners
                // read the stored user at once.
                DBStorage.getInstance().put(LoginGlobalInfo.ppuKey, ppu);
                DBStorage.getInstance().put(LoginGlobalInfo.userIdKey, userId);
                HashMap<String, Object> resultMap = new HashMap<>();
                resultMap.put(LoginGlobalInfo.ppuKey, ppu);
                resultMap.put(LoginGlobalInfo.userIdKey, userId);
                callbackSuccess(resultMap);
                SystemServer.postEvent(new LoginEvent(userId, ppu));
                wbAccountLogin.unregister();
            }
        });
    }
}

/*
 * Answers the isLogin route at once with LoginClient's current login flag; there is no failure
 * path, and no user data is read.
 */
package com.dortefen.college.collegeloginimpl.provider;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

/**
 * college://login/isLogin: answers {"isLogin": true|false}.
 */
public class LoginStatusServiceProvider extends AbsServiceProvider {

    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        HashMap<String, Object> result = new HashMap<>();
        // The flag is read at the moment of the request; a later login or logout does not change
        // this answer.
        result.put("isLogin", LoginClient.isLogin());
        callbackSuccess(result);
    }
}

/*
 * Runs the offAccount route by handing the hosting activity to WBDeleteAccountImpl and waiting on
 * its DeleteAccountListener. Only onOffAccountFinished acts; the logout and data-deletion
 * callbacks are empty. The deleteAccount field is assigned before the listener is created, so the
 * listener can reach it to unregister and to clear the stored account.
 */
package com.dortefen.college.collegeloginimpl.provider;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dortefen.androidcomponent.core.SystemServer;
import com.dortefen.androidcomponent.event.LoginOutEvent;
import com.dortefen.college.collegeloginimpl.kit.handle.DeleteAccountListener;
import com.dortefen.college.collegeloginimpl.lib.interfaces.IDeleteAccount;
import com.dortefen.college.collegeloginimpl.lib.reposityImp.WBDeleteAccountImpl;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

/**
 * college://login/offAccount: opens the passport's account cancellation page; once the account is
 * cancelled there, the stored user is cleared, the caller answered and LoginOutEvent posted.
 */
public class LoginDeleteAccountProvider extends AbsServiceProvider {
    public IDeleteAccount deleteAccount = null;

    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        // deleteAccount takes an AppCompatActivity, so any other Activity is answered with -1 and
        // nothing is started.
        if (!(context instanceof AppCompatActivity)) {
            callbackFail(-1, "页面不支持注销账号");
            return;
        }
        deleteAccount = new WBDeleteAccountImpl();
        deleteAccount.deleteAccount((AppCompatActivity) context, new DeleteAccountListener() {
            @Override
            public void onOffAccountFinished(boolean isSuccess, String msg) {
                // Unregistered first on both outcomes, so the listener is detached before the
                // caller is answered.
                deleteAccount.unregister();
                if (isSuccess) {
                    deleteAccount.clearAccountInfo();
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("code", 0);
                    result.put("message", msg);
                    callbackSuccess(result);
                    // Posted only on success, after clearAccountInfo and after the caller's
                    // answer.
                    SystemServer.postEvent(new LoginOutEvent());
                } else {
                    callbackFail(-1, msg);
                }
            }

            @Override
            public void onLogoutFinished(boolean isSuccess, String msg) {
            }

            @Override
            public void onDeleteAccountDataFinished(boolean isSuccess, String msg) {
            }
        });
    }
}

/*
 * Clears the bound push user when the unBindUser route opens, after storing the activity and
 * callbacks in the inherited fields.
 */
package com.valmevio.pushimpl.providers;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmevio.pushimpl.lib.responsityimpl.PushInfoRegister;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://push/unBindUser")
public class PushUnBindUserProvider extends AbsServiceProvider {

    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> extras, IRequestCallBack requestCallBack, DelegateCallBack delegateCallBack) {
        super.activity = activity;
        super.requestCallBack = requestCallBack;
        super.delegateCallBack = delegateCallBack;

        // Uses the overload without a source, which binds the empty string. No success or failure
        // callback follows, and extras are not read.
        new PushInfoRegister().unBindUser();
    }
}

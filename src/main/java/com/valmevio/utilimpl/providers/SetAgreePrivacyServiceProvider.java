/*
 * Route handler that records the user's privacy agreement by storing true under AGREE_RULE_KEY.
 * That flag is read back by the isPrivacyAgreed route.
 */
package com.valmevio.utilimpl.providers;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmevio.datastorageimpl.lib.utils.DBStorage;
import com.valmevio.utilimpl.lib.config.GlobalConstant;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://app/agreePrivacy")
public class SetAgreePrivacyServiceProvider extends AbsServiceProvider {
    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        // Only ever writes true, and the request params are ignored, so this route cannot clear
        // the agreement.
        DBStorage.getInstance().put(GlobalConstant.SPConstant.AGREE_RULE_KEY, true);
        // Success is reported with a null payload.
        callbackSuccess(null);
    }

}

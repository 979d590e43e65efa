/*
 * Route handler that reports whether the user has agreed to the privacy rules. It reads the
 * AGREE_RULE_KEY flag that SetAgreePrivacyServiceProvider writes.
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

@Route(path = "college://app/isPrivacyAgreed")
public class GetIsAgreePrivacyServiceProvider extends AbsServiceProvider {
    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        // Defaults to false when nothing has been stored, so a fresh install reports not agreed.
        boolean isPrivacyAgreed = DBStorage.getInstance().getBoolean(GlobalConstant.SPConstant.AGREE_RULE_KEY, false);
        HashMap<String, String> resultMap = new HashMap<>();
        // The flag is sent as the string "true" or "false", not as a JSON boolean, and the reply
        // carries no code or message.
        resultMap.put("isAgreed", String.valueOf(isPrivacyAgreed));
        callbackSuccess(resultMap);
    }

}

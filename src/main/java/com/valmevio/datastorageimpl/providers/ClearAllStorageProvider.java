/*
 * Handles the removeAll route. It wipes every stored key through DBStorage and reports code 0, or
 * reports failure code -1 if the removal throws.
 */
package com.valmevio.datastorageimpl.providers;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmevio.datastorageimpl.lib.utils.DBStorage;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://storage/removeAll")
public class ClearAllStorageProvider extends AbsServiceProvider {
    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);

        // Any exception, including one raised while MMKV initializes on first use, becomes a
        // failure callback instead of escaping onCreate.
        try {
            DBStorage.getInstance().removeAll();
            HashMap<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("code", 0);
            resultMap.put("message", "remove all msg");
            // The result map carries only the status code and the message; no stored data is
            // returned.
            callbackSuccess(resultMap);
        } catch (Exception e) {
            callbackFail(-1, "remove fail");
        }
    }
}

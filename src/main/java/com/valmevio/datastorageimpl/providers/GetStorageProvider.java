/*
 * Handles the getValue route. It parses the request params into a StorageBean, reads the string
 * stored under its key, and replies with a map that holds that key and its value plus code and
 * message.
 */
package com.valmevio.datastorageimpl.providers;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valmevio.datastorageimpl.lib.model.StorageBean;
import com.valmevio.datastorageimpl.lib.utils.DBStorage;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://storage/getValue")
public class GetStorageProvider extends AbsServiceProvider {
    private Gson gson;

    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        // This call has no try block, so an exception from parsing or reading propagates out of
        // onCreate.
        getValue();
    }

    private void getValue() {
        if (gson == null) {
            gson = new GsonBuilder().serializeNulls().create();
        }

        StorageBean storageBean = gson.fromJson(requestProviderBean.params, StorageBean.class);
        // Fails with code -1 when the bean is null, which Gson returns for null or empty input, or
        // when the key is empty.
        if (storageBean == null || TextUtils.isEmpty(storageBean.getKey())) {
            callbackFail(-1, "key is empty");
            return;
        }
        // Reads only as a string with an empty default, so a missing key gives an empty string in
        // the reply.
        String result = DBStorage.getInstance().getString(storageBean.getKey(), "");
        HashMap<String, Object> resultMap = new HashMap<String, Object>();
        // The key goes in before code and message, so a requested key named code or message is
        // replaced by those entries.
        resultMap.put(storageBean.getKey(), result);
        resultMap.put("code", 0);
        resultMap.put("message", "get info success");
        callbackSuccess(resultMap);
    }
}

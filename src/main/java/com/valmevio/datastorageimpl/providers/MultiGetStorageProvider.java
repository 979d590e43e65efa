/*
 * Handles the multiGetValue route. It takes the keys list from the parsed params, looks up each
 * non-empty key as a string, and replies with one map entry per key plus code and message. A null
 * bean or a missing list is treated as no keys.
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

import java.util.ArrayList;
import java.util.HashMap;

@Route(path = "college://storage/multiGetValue")
public class MultiGetStorageProvider extends AbsServiceProvider {
    private Gson gson;

    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        getValues();
    }

    private void getValues() {
        if (gson == null) {
            gson = new GsonBuilder().serializeNulls().create();
        }
        StorageBean storageBean = gson.fromJson(requestProviderBean.params, StorageBean.class);
        HashMap<String, Object> resultMap =new HashMap<>();

        ArrayList<String> keys = storageBean == null ? null : storageBean.getKeys();
        if (keys == null) {
            keys = new ArrayList<>();
        }
        // Duplicate keys collapse into one map entry, and null or empty keys are skipped.
        for (String key : keys) {
            if (checkDataFormat(key)) {
                continue;
            }
            String result = DBStorage.getInstance().getString(key, "");
            resultMap.put(key, result);
        }

        // The map is empty only when no usable key was given, so keys ["", null] give code -1. A
        // key with no stored value still counts, because it maps to an empty string.
        if (resultMap.size() == 0) {
            callbackFail(-1, "all key is empty");
        } else {
            // code and message are added last, so they replace any requested key with those names.
            resultMap.put("code", 0);
            resultMap.put("message", "get info success");
            callbackSuccess(resultMap);
        }
    }

    /**
     * Returns true for keys to skip, meaning null or empty ones.
     */
    private boolean checkDataFormat(String source) {
        return TextUtils.isEmpty(source);
    }
}

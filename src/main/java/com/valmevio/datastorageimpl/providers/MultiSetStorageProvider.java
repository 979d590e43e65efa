/*
 * Handles the multiSetValue route. It walks the items list from the parsed params, stores each
 * entry that has a non-empty key and value, and succeeds if at least one entry passed the check. A
 * null bean or a missing list counts as an empty list.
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

@Route(path = "college://storage/multiSetValue")
public class MultiSetStorageProvider extends AbsServiceProvider {
    private Gson gson;

    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        setValues();
    }

    private void setValues() {
        if (gson == null) {
            gson = new GsonBuilder().serializeNulls().create();
        }

        // Becomes true as soon as an entry passes the check, before that entry is written, so it
        // reflects valid input rather than the result of put.
        boolean isOk = false;
        StorageBean storageBean = gson.fromJson(requestProviderBean.params, StorageBean.class);
        ArrayList<StorageBean> items = storageBean == null ? null : storageBean.getItems();
        for (StorageBean item : items == null ? new ArrayList<StorageBean>() : items) {
            // Skips entries whose key or value is empty; for example, items {a:"1"} and {b:""}
            // store only a.
            if (checkDataFormat(item.getKey(), item.getValue())) {
                continue;
            }
            isOk = true;
            // Values arrive as JSON strings, so the default MMKV setter always takes its String
            // branch here.
            DBStorage.getInstance().put(item.getKey(), item.getValue());
        }

        if (isOk) {
            HashMap<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("code", 0);
            resultMap.put("message", "set data success");
            callbackSuccess(resultMap);
        } else {
            // Reached when the list is empty or every entry was skipped.
            callbackFail(-1, "all value or key is empty");
        }
    }

    /**
     * Returns true when the entry should be skipped.
     */
    private boolean checkDataFormat(String key, String value) {
        return TextUtils.isEmpty(key) || TextUtils.isEmpty(value);
    }
}

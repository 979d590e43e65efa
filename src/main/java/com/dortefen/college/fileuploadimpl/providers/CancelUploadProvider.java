/*
 * Handles a routed request to cancel uploads. onCreate parses the request params as a single JSON
 * string task id. It then calls WosUploadClient's cancel for that id, or cancelAll when the id is
 * null or empty. Each path reports failure with the code and message from the client. Single-task
 * success returns {code: 0}, while cancel-all success returns an empty map.
 */
package com.dortefen.college.fileuploadimpl.providers;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dortefen.college.fileuploadapi.routerpath.UploadProviderPath;
import com.dortefen.college.fileuploadimpl.lib.expose.WosUploadClient;
import com.dortefen.college.fileuploadimpl.lib.service.AbsTaskCallback;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

@Route(path = UploadProviderPath.cancelTaskPath)
public class CancelUploadProvider extends AbsServiceProvider {
    /**
     * Created on the first onCreate and reused after that; serializeNulls affects only output, not
     * the parsing done here.
     */
    private Gson gson;

    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        if (gson == null) {
            gson = new GsonBuilder().serializeNulls().create();
        }
        // The params must hold a JSON string value, for example "\"abc\"" gives abc; a JSON null
        // gives null, which leads to cancelAll.
        String taskId = gson.fromJson(requestProviderBean.params, String.class);

        // A given task id cancels that task; without one every task is cancelled
        if (!TextUtils.isEmpty(taskId)) {
            cancel(taskId);
        } else {
            cancelAll();
        }
    }

    private void cancel(String taskId) {
        WosUploadClient.get().cancel(taskId, new AbsTaskCallback() {
            @Override
            public void onCancelFailed(int code, @NotNull String msg) {
                callbackFail(code, msg);
            }

            @Override
            public void onCancelSuccess() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("code", 0);
                callbackSuccess(map);
            }
        });
    }

    private void cancelAll() {
        WosUploadClient.get().cancelAll(new AbsTaskCallback() {
            @Override
            public void onCancelFailed(int code, @NotNull String msg) {
                callbackFail(code, msg);
            }

            @Override
            public void onCancelSuccess() {
                // The caller can tell cancel-all success from single-task success only by the
                // missing code key.
                callbackSuccess(new HashMap<>());
            }
        });
    }
}

/*
 * Handles a routed request to upload several files in one batch. onCreate parses the request
 * params as a JSON array of RequestData and hands the list to WosUploadClient's multiUpload.
 * Results come back once, as a list of MultiTaskResponse. Failure reports that list as a JSON
 * string with code -7. Success returns the list objects themselves under dataList with code 0.
 */
package com.dortefen.college.fileuploadimpl.providers;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dortefen.college.fileuploadapi.routerpath.UploadProviderPath;
import com.dortefen.college.fileuploadimpl.lib.expose.WosUploadClient;
import com.dortefen.college.fileuploadimpl.lib.model.MultiTaskResponse;
import com.dortefen.college.fileuploadimpl.lib.model.RequestData;
import com.dortefen.college.fileuploadimpl.lib.service.AbsTaskCallback;
import com.dortefen.college.fileuploadimpl.util.UploadUtil;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@Route(path = UploadProviderPath.multiUploadPath)
public class MultiUploadProvider extends AbsServiceProvider {
    /**
     * Created lazily in onCreate; multiUpload's failure callback also uses it, so the JSON it
     * produces keeps null fields.
     */
    private Gson gson;

    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        if (gson == null) {
            gson = new GsonBuilder().serializeNulls().create();
        }
        // A TypeToken is needed because List<RequestData>.class cannot express the element type
        // once generics are erased.
        List<RequestData> datas = gson.fromJson(requestProviderBean.params, new TypeToken<List<RequestData>>() {
        }.getType());
        multiUpload(datas);

    }

    private void multiUpload(List<RequestData> datas) {
        WosUploadClient.get().multiUpload(datas, new AbsTaskCallback() {

            @Override
            public void onMultiFail(@NotNull List<MultiTaskResponse> resultList) {
                // The whole result list is turned into the message string, so the caller has to
                // parse that message to see each task's result.
                callbackFail(-7, UploadUtil.INSTANCE.convertDataToJson(gson, resultList));
            }

            @Override
            public void onMultiSuccess(@NotNull List<MultiTaskResponse> resultList) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("code", 0);
                // On success the list is passed as objects, not as a JSON string as on failure.
                map.put("dataList", resultList);
                callbackSuccess(map);
            }
        });
    }
}

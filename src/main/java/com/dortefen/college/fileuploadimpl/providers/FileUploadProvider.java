/*
 * Handles a routed request to upload one file. onCreate parses the request params into RequestData
 * and passes its local path and file name to WosUploadClient's upload. The callback logs the
 * preparing step and sends each progress value to callbackProgress. It then ends with
 * callbackFail, using the client's code and message, or with a success map holding the server URL.
 */
package com.dortefen.college.fileuploadimpl.providers;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dortefen.college.fileuploadapi.routerpath.UploadProviderPath;
import com.dortefen.college.fileuploadimpl.lib.expose.WosUploadClient;
import com.dortefen.college.fileuploadimpl.lib.model.RequestData;
import com.dortefen.college.fileuploadimpl.lib.service.AbsTaskCallback;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

@Route(path = UploadProviderPath.uploadFilePath)
public class FileUploadProvider extends AbsServiceProvider {
    /**
     * Created lazily on the first onCreate and reused after that.
     */
    private Gson gson;

    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        if (gson == null) {
            gson = new GsonBuilder().serializeNulls().create();
        }
        // The file name read from the request is passed on as the name to use on the server.
        RequestData requestData = gson.fromJson(requestProviderBean.params, RequestData.class);
        upload(requestData.getPath(), requestData.getFileName());

    }

    private void upload(String localPath, String serverFileName) {
        WosUploadClient.get().upload(localPath, serverFileName, new AbsTaskCallback() {
            @Override
            public void onFailed(int code, @NotNull String errMsg) {
                callbackFail(code, errMsg);
            }

            @Override
            public void onPreparing(@NotNull String uploadTaskId) {
                Log.d(FileUploadProvider.class.getSimpleName(), "任务准备中...");
            }

            @Override
            public void onProgress(@NotNull String uploadTaskId, int percent) {
                // Code 1 marks a progress update, for example {code: 1, taskId: t1, percent: 75};
                // success uses code 0.
                HashMap<String, Object> map = new HashMap<>();
                map.put("code", 1);
                map.put("taskId", uploadTaskId);
                map.put("percent", percent);
                callbackProgress(map);
            }

            @Override
            public void onSuccess(@NotNull String uploadTaskId, @NotNull String serverUrl) {
                // The success map carries only the server URL; the caller gets the task id from
                // the earlier progress maps.
                HashMap<String, Object> map = new HashMap<>();
                map.put("code", 0);
                map.put("serverUrl", serverUrl);
                callbackSuccess(map);
            }
        });
    }

}

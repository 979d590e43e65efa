/*
 * Handles a routed request to upload one file with extra fields. onCreate parses the request
 * params into RequestExtensionData and passes its path, file name, file type and business tag to
 * WosUploadClient's upload. The callback sends each progress step to callbackProgress and ends
 * with either callbackFail or a success map holding the server URL. Progress maps use code 1 and
 * the success map uses code 0, so a caller can tell them apart on the same channel.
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
import com.dortefen.college.fileuploadimpl.lib.model.RequestExtensionData;
import com.dortefen.college.fileuploadimpl.lib.service.AbsTaskCallback;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

@Route(path = UploadProviderPath.uploadFileExtensionPath)
public class FileUploadExtensionProvider extends AbsServiceProvider {
    /**
     * Created lazily on the first onCreate; serializeNulls affects output only.
     */
    private Gson gson;

    @Override
    @Nullable
    public void onCreate(@NonNull @NotNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        if (gson == null) {
            gson = new GsonBuilder().serializeNulls().create();
        }
        // A request whose params are a JSON null would give a null requestData here; otherwise
        // missing fields arrive as Gson defaults, for example 0 for the int file type.
        RequestExtensionData requestData = gson.fromJson(requestProviderBean.params,
                RequestExtensionData.class);
        upload(requestData.getPath(), requestData.getFileName(),
                requestData.getFileType(), requestData.getBusinessTag());

    }


    private void upload(String localPath, String fileName, int fileType, int businessTag) {
        WosUploadClient.get().upload(localPath, fileName, fileType, businessTag, new AbsTaskCallback() {
            @Override
            public void onFailed(int code, @NotNull String msg) {
                callbackFail(code, msg);
            }

            @Override
            public void onPreparing(@NotNull String uploadTaskId) {
                // The log tag is FileUploadProvider's simple name, so these messages appear under
                // that provider's tag.
                Log.d(FileUploadProvider.class.getSimpleName(), "任务准备中...");
            }

            @Override
            public void onProgress(@NotNull String uploadTaskId, int per) {
                // For example, 40 percent of task t1 is sent as {code: 1, taskId: t1, percent:
                // 40}.
                HashMap<String, Object> map = new HashMap<>();
                map.put("code", 1);
                map.put("taskId", uploadTaskId);
                map.put("percent", per);
                callbackProgress(map);
            }

            @Override
            public void onSuccess(@NotNull String uploadTaskId, @NotNull String serverUrl) {
                // The success map carries only the server URL; the task id has already been sent
                // with the progress maps.
                HashMap<String, Object> map = new HashMap<>();
                map.put("code", 0);
                map.put("serverUrl", serverUrl);
                callbackSuccess(map);
            }
        });
    }

}

/*
 * Uploads the file behind a content Uri to a server-chosen endpoint and hands back a WosBean. The
 * Uri is resolved to a File through FileUtils, then the file is posted with appid, token and
 * bucket to tokenApi, and the reply is parsed by ResponseParser2.parseWos. Each path ends in one
 * call to the callback: the parsed bean, or a bean with code -1 when there is no file, no api or
 * the request fails.
 */
package com.dortefen.loginsdk.internal.image;

import android.net.Uri;

import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.WosBean;
import com.dortefen.loginsdk.network.RequestCallback;
import com.dortefen.loginsdk.network.ResponseParser;
import com.dortefen.loginsdk.network.ResponseParser2;
import com.dortefen.loginsdk.network.WuBaRequest;
import com.dortefen.loginsdk.utils.FileUtils;

import java.io.File;

/**
 * Uploads a picked image to the file store an H5 page names (its token api, bucket and token).
 */
public class ImageProcessor {
    private static final ImageProcessor instance = new ImageProcessor();

    public interface UploadCallback {
        void onUploaded(WosBean wosBean);
    }

    public static ImageProcessor getInstance() {
        return instance;
    }

    /**
     * callback is called without a null check on every path, so it must not be null.
     */
    public void uploadImage(Uri uri, String appId, String tokenApi, String token, String bucket, final UploadCallback callback) {
        File file = FileUtils.getFilePath(LoginSetting.appContext, uri);
        // An unresolvable Uri or a null or empty tokenApi fails at once, without a request.
        if (file == null || tokenApi == null || tokenApi.length() == 0) {
            WosBean bean = new WosBean();
            bean.setCode(-1);
            bean.setMsg("上传失败，文件路径不存在");
            callback.onUploaded(bean);
            return;
        }
        // Null appId, token or bucket are sent as empty strings so every request carries all three
        // fields.
        new WuBaRequest.PostRequestBuilder<WosBean>(tokenApi)
                .setParser(new ResponseParser<WosBean>() {
                    @Override
                    public WosBean parse(String response) {
                        return ResponseParser2.parseWos(response);
                    }
                })
                .setCallback(new RequestCallback<WosBean>() {
                    @Override
                    public void onSuccess(WosBean data) {
                        // The bean is passed on as parsed; its code is not checked here.
                        callback.onUploaded(data);
                    }

                    @Override
                    public void onError(Exception e) {
                        // Any failure of the request itself becomes code -1 with a fixed message,
                        // and the exception is dropped.
                        WosBean bean = new WosBean();
                        bean.setCode(-1);
                        bean.setMsg("上传失败");
                        callback.onUploaded(bean);
                    }
                })
                .addParam("appid", appId == null ? "" : appId)
                .addParam("token", token == null ? "" : token)
                .addParam("bucket", bucket == null ? "" : bucket)
                .setFile("file", file)
                .exec();
    }
}

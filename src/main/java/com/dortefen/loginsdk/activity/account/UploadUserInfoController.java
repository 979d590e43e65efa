/*
 * Uploads a user's avatar file, text or extension data to the passport service; every public
 * method passes its own URL and argument mix to doUpload. doUpload rejects a call whose content
 * fields are all empty, otherwise builds a request, keeps it in a field and executes it. Every
 * outcome, whether the server response or a locally built failure, goes to the single callback
 * from setCallback, so that callback should be set before uploading; cancel aborts whichever
 * request is held at that moment.
 */
package com.dortefen.loginsdk.activity.account;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.dortefen.loginsdk.model.NameAvatarResponse;
import com.dortefen.loginsdk.network.LoginUrls;
import com.dortefen.loginsdk.network.PassportRequests;
import com.dortefen.loginsdk.network.RequestCallback;
import com.dortefen.loginsdk.network.WuBaRequest;
import com.dortefen.loginsdk.task.callback.ICallback;

import java.io.File;

/**
 * 上传用户信息控制器
 */
public class UploadUserInfoController {

    private static final String logTag = "UploadUserInfoController";

    /**
     * Only the latest request is kept: each doUpload overwrites it, so cancel can reach only the
     * most recent upload.
     */
    private WuBaRequest request;

    /**
     * 上传头像
     */
    public void uploadAvatar(final String userId, final File avatarFile) {
        doUpload(null, LoginUrls.saveUserInfoUrl(), avatarFile, null, null, userId, null);
    }

    /**
     * 同时上传头像和文字
     */
    public void uploadAvatarWithText(final String userId, final String text, final File avatarFile) {
        doUpload(userId, LoginUrls.saveUserInfoUrl(), avatarFile, null, text, null, null);
    }

    /**
     * 上传文本
     */
    public void uploadText(String userId, String text) {
        doUpload(null, LoginUrls.saveUserInfoUrl(), null, null, text, userId, null);
    }

    /**
     * 扩展业务
     */
    public void uploadUserInfo(@Nullable File file, @Nullable String filename, @Nullable String text, String userId, @Nullable String extendmap) {
        // The only entry point that uses the HTTPS URL and forwards a filename and extendmap.
        doUpload(null, LoginUrls.saveUserInfoHttpsUrl(), file, filename, text, userId, extendmap);
    }

    /**
     * Returns -10 without a network call only when text, the file together with filename, userId
     * and extendmap are all empty; for example uploadText(null, "") fails here and the callback
     * runs synchronously. codetoken and url are not checked.
     */
    private void doUpload(String codetoken, String url, @Nullable File file, @Nullable String filename, @Nullable String text, String userId, @Nullable String extendmap) {
        //判空
        if (TextUtils.isEmpty(text) && (file == null && TextUtils.isEmpty(filename)) && TextUtils.isEmpty(userId) && TextUtils.isEmpty(extendmap)) {
            notifyResult(new NameAvatarResponse(-10, "参数不合法"));
            return;
        }
        // Success passes the server response through unchanged; errors and cancellation become
        // local responses with codes -11 and -12.
        request = PassportRequests.uploadUserInfo(codetoken, url, text, file, filename, userId, extendmap, new RequestCallback<NameAvatarResponse>() {
            @Override
            public void onSuccess(NameAvatarResponse response) {
                notifyResult(response);
            }

            @Override
            public void onError(Exception e) {
                notifyResult(new NameAvatarResponse(-11, "上传异常"));
            }

            @Override
            public void onCancel() {
                notifyResult(new NameAvatarResponse(-12, "上传取消"));
            }
        }).exec();
    }

    private void notifyResult(NameAvatarResponse response) {
        // With no callback set, results, including the -10 rejection, are dropped.
        if (callback != null) {
            callback.call(response);
        }
    }


    public void setCallback(ICallback<NameAvatarResponse> callback) {
        this.callback = callback;
    }

    private ICallback<NameAvatarResponse> callback;

    public void cancel() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }
}

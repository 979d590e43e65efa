/*
 * Shared base for file-carrying contents that keeps the upload listener and the last progress, and
 * gives subclasses a test for local paths.
 */
package com.common.gmacs.msg.data;

import android.text.TextUtils;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.WithAttachment;

/**
 * 带本地文件的消息的公共部分：上传监听与发送进度。
 */
abstract class AttachmentMsg extends IMMessage implements WithAttachment {

    /**
     * Transient, so Java serialization leaves the listener out.
     */
    private transient UploadListener uploadListener;
    protected volatile float sendProgress;

    AttachmentMsg(String showType) {
        super(showType);
    }

    @Override
    public void setUploadListener(UploadListener listener) {
        this.uploadListener = listener;
    }

    @Override
    public UploadListener getUploadListener() {
        return uploadListener;
    }

    @Override
    public void setSendProgress(float progress) {
        this.sendProgress = progress;
    }

    public float getSendProgress() {
        return sendProgress;
    }

    /**
     * 非空且不是 http(s) 地址的路径视为本地文件。
     */
    static boolean isLocalPath(String path) {
        return !TextUtils.isEmpty(path) && !path.startsWith("http://") && !path.startsWith("https://");
    }
}

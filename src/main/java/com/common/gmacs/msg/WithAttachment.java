/*
 * Lets a sender drive a file upload for a content: it reads the local path, uploads the file,
 * pushes progress and then stores the resulting network url.
 */
package com.common.gmacs.msg;

import com.common.gmacs.parse.message.Message;

/**
 * 带附件（本地文件需先上传）的消息内容。
 */
public interface WithAttachment {

    void setUploadListener(UploadListener listener);

    UploadListener getUploadListener();

    /**
     * 本地待上传的文件路径；已是网络地址或没有文件时返回 null。
     */
    String getLocalPathToUpload();

    /**
     * 上传完成后写回网络地址。
     */
    void onUploaded(String networkUrl);

    void setSendProgress(float progress);

    /**
     * 上传进度回调，progress 为 0..1。
     */
    interface UploadListener {
        void onUploading(Message message, float progress);
    }
}

package com.telnetor.sdk.net.callback;

/**
 * IRequestUICallBack implements this and forwards each report to the main thread.
 */
public interface IProgressCallBack {
    /**
     * 上传或者下载的进度
     * @param requestId 网络请求的唯一id
     * @param bytesWrite 已传输的字节数
     * @param contentLength 总字节数
     * @param done 是否完成
     */
    void onProgress(String requestId,long bytesWrite, long contentLength, boolean done);
}

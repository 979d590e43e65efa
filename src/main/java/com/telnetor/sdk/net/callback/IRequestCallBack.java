package com.telnetor.sdk.net.callback;

import java.util.HashMap;

/**
 * RequestManager invokes these on the thread that executed the request, which need not be the main
 * thread.
 */
public interface IRequestCallBack {
    /**
     * 网络请求成功的回调
     *
     * @param requestID 网络请求 的唯一id
     * @param result    回调结果
     * @param extra     回调value 扩展位 kv形式
     */
    void onSuccess(String requestID, Object result, HashMap extra);

    /**
     * 网络请求失败的回到
     *
     * @param requestID 网络请求 的唯一id
     * @param errorCode 回调错误码
     * @param errorMsg  回调错误信息
     * @param extra     回调value 扩展位 kv形式
     */
    void onFail(String requestID, String errorCode, String errorMsg, HashMap extra);
}

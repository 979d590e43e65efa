/*
 * Last step of the image upload chain. On the main thread it ends the loading state and sends
 * WosBean.callbackH5Data() to the original web request as the raw response.
 */
package com.dortefen.loginsdk.webview;

import com.dortefen.loginsdk.model.WosBean;

class UploadSuccessTask implements Runnable {
    final ImageUploadCallback callback;
    final WosBean bean;

    UploadSuccessTask(ImageUploadCallback callback, WosBean wosBean) {
        this.callback = callback;
        this.bean = wosBean;
    }

    @Override
    public void run() {
        callback.uploadTask.pickCallback.bridge.notifyLoadFinished();
        callback.uploadTask.pickCallback.bridge.sendResponse(callback.uploadTask.pickCallback.request, bean.callbackH5Data());
    }
}

/*
 * Receives ImageProcessor's upload result and moves it to the main thread as an UploadSuccessTask,
 * which answers the web request.
 */
package com.dortefen.loginsdk.webview;

import com.dortefen.loginsdk.thread.MainThreadExecutor;
import com.dortefen.loginsdk.internal.image.ImageProcessor;
import com.dortefen.loginsdk.model.WosBean;

class ImageUploadCallback implements ImageProcessor.UploadCallback {
    final ImageUploadTask uploadTask;

    ImageUploadCallback(ImageUploadTask uploadTask) {
        this.uploadTask = uploadTask;
    }

    @Override
    public void onUploaded(WosBean wosBean) {
        MainThreadExecutor.execute(new UploadSuccessTask(this, wosBean));
    }
}

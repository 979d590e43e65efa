/*
 * Posted to the main thread when ImageUploadTask sees a GIF. It ends loading and fails the upload
 * request with -1 and a fixed message.
 */
package com.dortefen.loginsdk.webview;

class GifFormatErrorTask implements Runnable {
    final ImageUploadTask uploadTask;

    GifFormatErrorTask(ImageUploadTask uploadTask) {
        this.uploadTask = uploadTask;
    }

    @Override
    public void run() {
        uploadTask.pickCallback.bridge.notifyLoadFinished();
        uploadTask.pickCallback.bridge.sendResult(uploadTask.pickCallback.request, -1, "图片格式错误，请选择正确的图片");
    }
}

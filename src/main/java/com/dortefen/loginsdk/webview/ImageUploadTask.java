/*
 * Checks the picked image's file type. A GIF is rejected through GifFormatErrorTask. Any other
 * file is uploaded with the appId, tokenApi, token and bucket that ImagePickCallback holds, and
 * ImageUploadCallback handles the result.
 */
package com.dortefen.loginsdk.webview;

import android.net.Uri;

import com.dortefen.loginsdk.thread.MainThreadExecutor;
import com.dortefen.loginsdk.thread.NamedRunnable;
import com.dortefen.loginsdk.internal.image.ImageProcessor;
import com.dortefen.loginsdk.utils.FileUtils;

class ImageUploadTask extends NamedRunnable {
    final ImagePickCallback pickCallback;
    final Uri imageUri;

    ImageUploadTask(ImagePickCallback pickCallback, Uri uri) {
        this.pickCallback = pickCallback;
        this.imageUri = uri;
    }


    @Override
    public void run() {
        String fileType = FileUtils.getFileType(imageUri);
        // The comparison ignores case, so both "GIF" and "gif" are rejected. A null type does not
        // match and goes to upload.
        if ("gif".equalsIgnoreCase(fileType)) {
            MainThreadExecutor.execute(new GifFormatErrorTask(this));
        } else {
            ImageProcessor.getInstance().uploadImage(imageUri, pickCallback.appId, pickCallback.tokenApi, pickCallback.token, pickCallback.bucket, new ImageUploadCallback(this));
        }
    }
}

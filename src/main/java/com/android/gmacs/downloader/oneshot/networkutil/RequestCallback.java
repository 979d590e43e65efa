package com.android.gmacs.downloader.oneshot.networkutil;

/**
 * Answer of a JsonRequest, called on the request worker thread: the body text, or the error's
 * description.
 */
public abstract class RequestCallback {

    public abstract void onSuccessCallback(String response);

    public abstract void onErrorCallback(String errorMessage);
}

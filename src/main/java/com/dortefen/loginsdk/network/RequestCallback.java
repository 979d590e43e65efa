package com.dortefen.loginsdk.network;

/**
 * Result of a WuBaRequest, delivered on the main thread. onCancel is optional.
 */
public abstract class RequestCallback<T> {
    public abstract void onSuccess(T data);

    public abstract void onError(Exception e);

    public void onCancel() {
    }
}

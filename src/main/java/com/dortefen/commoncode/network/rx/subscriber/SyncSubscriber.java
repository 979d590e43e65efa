/*
 * Stores the last emitted item and any error so they can be read after a synchronous run. reset
 * clears both for reuse, and success means only that no error arrived.
 */
package com.dortefen.commoncode.network.rx.subscriber;

import rx.Subscriber;

public class SyncSubscriber<T> extends Subscriber<T> {

    private T result;

    private Throwable error;

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        error = e;
    }

    @Override
    public void onNext(T t) {
        result = t;
    }

    public Throwable getError() {
        return error;
    }

    public T getResult() {
        return result;
    }

    public void reset() {
        result = null;
        error = null;
    }

    public boolean isSuccessful() {
        return error == null;
    }
}

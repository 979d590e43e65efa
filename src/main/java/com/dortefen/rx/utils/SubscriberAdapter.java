package com.dortefen.rx.utils;

import rx.Subscriber;

/**
 * A subscriber whose callbacks do nothing; subclasses override the ones they need.
 */
public class SubscriberAdapter<T> extends Subscriber<T> {
    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(T t) {
    }
}

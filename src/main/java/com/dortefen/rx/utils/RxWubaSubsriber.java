package com.dortefen.rx.utils;

import rx.Subscriber;

/**
 * A subscriber that needs only onNext: completion is ignored and errors are printed.
 */
public abstract class RxWubaSubsriber<T> extends Subscriber<T> {
    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
    }
}

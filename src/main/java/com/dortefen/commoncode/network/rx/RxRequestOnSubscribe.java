package com.dortefen.commoncode.network.rx;

import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Runs the call on the subscribing thread and emits its result, then completes; a failure goes
 * to onError. Unsubscribing while the call runs cancels it; once it has ended, the call is left
 * as it is, so a retry can run it again.
 */
public class RxRequestOnSubscribe<T> implements Observable.OnSubscribe<T> {
    private final RxCall<T> call;

    public RxRequestOnSubscribe(RxCall<T> call) {
        this.call = call;
    }

    @Override
    public void call(Subscriber<? super T> subscriber) {
        final AtomicBoolean ended = new AtomicBoolean(false);
        subscriber.add(Subscriptions.create(new Action0() {
            @Override
            public void call() {
                if (!ended.get()) {
                    call.cancel();
                }
            }
        }));
        if (subscriber.isUnsubscribed()) {
            return;
        }
        T result;
        try {
            result = call.exec();
        } catch (Throwable t) {
            ended.set(true);
            if (!subscriber.isUnsubscribed()) {
                subscriber.onError(t);
            }
            return;
        }
        ended.set(true);
        if (!subscriber.isUnsubscribed()) {
            subscriber.onNext(result);
            subscriber.onCompleted();
        }
    }
}

/*
 * Runs an RxRequest synchronously through an observable from the factory and returns its result or
 * throws its error. The observable is created once and reused across exec() calls. cancel()
 * unsubscribes the current subscriber, and the next exec() then makes a new one.
 */
package com.dortefen.commoncode.network.rx;

import com.dortefen.commoncode.network.rx.subscriber.SyncSubscriber;

import rx.Observable;

public class RxSyncCall<T> implements RxCall<T> {

    private RxRequestObservableFactory factory;
    private RxRequest<T> request;

    private Observable<T> observable;
    private SyncSubscriber<T> subscriber;

    public RxSyncCall(RxRequestObservableFactory factory, RxRequest<T> request) {
        this.factory = factory;
        this.request = request;
    }

    @Override
    public T exec() throws Throwable {
        if (factory != null && request != null) {
            if (observable == null) {
                observable = factory.createRequestObservable(request);
            }
            if (subscriber == null || subscriber.isUnsubscribed()) {
                subscriber = new SyncSubscriber<>();
            }
            subscriber.reset();
            // The outcome is read right after subscribe returns, so the observable has to finish
            // before subscribe returns.
            observable.subscribe(subscriber);
            if (subscriber.isSuccessful()) {
                return subscriber.getResult();
            } else {
                throw subscriber.getError();
            }
        }
        // Returns null when the factory or the request is null.
        return null;
    }

    @Override
    public void cancel() {
        if (subscriber != null && !subscriber.isUnsubscribed()) {
            subscriber.unsubscribe();
        }
    }
}

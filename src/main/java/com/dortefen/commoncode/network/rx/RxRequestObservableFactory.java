package com.dortefen.commoncode.network.rx;

import rx.Observable;

/**
 * Makes the observable that runs an RxRequest when subscribed.
 */
public interface RxRequestObservableFactory {
    <T> Observable<T> createRequestObservable(RxRequest<T> request);
}

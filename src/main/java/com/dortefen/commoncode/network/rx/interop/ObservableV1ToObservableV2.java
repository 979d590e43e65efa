package com.dortefen.commoncode.network.rx.interop;

import io.reactivex.Observable;
import io.reactivex.Observer;

/**
 * An RxJava 2 Observable over an RxJava 1 one; the bridging is the rxjava2-interop library's.
 */
final class ObservableV1ToObservableV2<T> extends Observable<T> {
    private final rx.Observable<T> source;

    ObservableV1ToObservableV2(rx.Observable<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        hu.akarnokd.rxjava.interop.RxJavaInterop.toV2Observable(source).subscribe(observer);
    }
}

/*
 * Turns an RxRequest into something runnable, using the observable factory held by the builder.
 * The result is an RxJava 1 observable, the same converted to RxJava 2 through RxJavaInterop, or
 * an RxSyncCall for direct execution. The plain variants move subscription onto the builder's
 * network scheduler when one is set. The NoScheduler variants leave the observable on whichever
 * thread subscribes.
 */
package com.dortefen.commoncode.network.rx.engine.impl;

import com.dortefen.commoncode.network.rx.RxCall;
import com.dortefen.commoncode.network.rx.RxHttpEngineBuilder;
import com.dortefen.commoncode.network.rx.RxRequest;
import com.dortefen.commoncode.network.rx.RxSyncCall;
import com.dortefen.commoncode.network.rx.engine.RxHttpEngine;
import com.dortefen.commoncode.network.rx.interop.RxJavaInterop;

import rx.Observable;

public class RxHttpEngineImpl implements RxHttpEngine {

    private RxHttpEngineBuilder builder;

    public RxHttpEngineImpl(RxHttpEngineBuilder config) {
        builder = config;
    }

    @Deprecated
    @Override
    public <T> Observable<T> exec(RxRequest<T> request) {
        Observable<T> requestObservable = builder.getRequestObservableFactory().createRequestObservable(request);
        // Without a network scheduler the observable runs on the subscribing thread, just like
        // execWithNoScheduler.
        if (builder.getNetworkScheduler() != null) {
            requestObservable = requestObservable.subscribeOn(builder.getNetworkScheduler());
        }
        return requestObservable;
    }

    @Override
    public <T>io.reactivex.Observable<T> execV2(RxRequest<T> request) {
        // The conversion wraps the already scheduled RxJava 1 observable, so subscribeOn still
        // applies to the V2 result.
        return RxJavaInterop.toV2Observable(exec(request));
    }
    @Override
    public <T> RxCall<T> execSync(RxRequest<T> request) {
        return new RxSyncCall<T>(builder.getRequestObservableFactory(), request);
    }
    @Deprecated
    @Override
    public <T> Observable<T> execWithNoScheduler(RxRequest<T> request) {
        return builder.getRequestObservableFactory().createRequestObservable(request);
    }


    @Override
    public <T>io.reactivex.Observable<T> execWithNoSchedulerV2(RxRequest<T> request) {
        return RxJavaInterop.toV2Observable(execWithNoScheduler(request));
    }
}

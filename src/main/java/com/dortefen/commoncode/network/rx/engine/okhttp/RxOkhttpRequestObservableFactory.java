/*
 * Creates the RxJava 1 observable for a request. It fills a missing timeout from the builder's
 * default, wraps an RxOkhttpCall in RxRequestOnSubscribe, and adds retryWhen with RxRetryWithDelay
 * when more than one retry is requested. The constructor points the shared OkHttpHandler singleton
 * at this builder's common-header provider, replacing any provider set earlier.
 */
package com.dortefen.commoncode.network.rx.engine.okhttp;

import com.dortefen.commoncode.network.rx.RxHttpEngineBuilder;
import com.dortefen.commoncode.network.rx.RxRequest;
import com.dortefen.commoncode.network.rx.RxRequestObservableFactory;
import com.dortefen.commoncode.network.rx.RxRequestOnSubscribe;
import com.dortefen.commoncode.network.rx.RxRetryWithDelay;

import rx.Observable;

public class RxOkhttpRequestObservableFactory implements RxRequestObservableFactory {
    private final OkHttpHandler handler;
    private RxHttpEngineBuilder config;


    public RxOkhttpRequestObservableFactory(RxHttpEngineBuilder config) {
        this.config = config;
        handler = OkHttpHandler.getInstance();
        handler.setCommonHeader(this.config.getCommonHeader());
    }

    @Override
    public <T> Observable<T> createRequestObservable(RxRequest<T> request) {
        if (request.getTimeout() <= 0) {
            request.setTimeout(config.getTimeout());
        }

        RxOkhttpCall<T> call = new RxOkhttpCall<>(handler, request);
        int retryTimes = request.getRetryTimes();
        // A retry count of 1 or less subscribes once with no retry.
        if (retryTimes > 1) {
            return Observable.create(new RxRequestOnSubscribe(call)).retryWhen(new RxRetryWithDelay(retryTimes, 0L));
        }
        return Observable.create(new RxRequestOnSubscribe(call));
    }
}

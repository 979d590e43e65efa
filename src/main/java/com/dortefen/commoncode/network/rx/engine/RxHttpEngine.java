package com.dortefen.commoncode.network.rx.engine;

import com.dortefen.commoncode.network.rx.RxCall;
import com.dortefen.commoncode.network.rx.RxRequest;

import rx.Observable;

/**
 * Runs RxRequests: as RxJava 1 or 2 observables (on the network scheduler, or without one), or as
 * a call run on the calling thread.
 */
public interface RxHttpEngine {
    <T> Observable<T> exec(RxRequest<T> request);

    <T> io.reactivex.Observable<T> execV2(RxRequest<T> request);

    <T> RxCall<T> execSync(RxRequest<T> request);

    <T> Observable<T> execWithNoScheduler(RxRequest<T> request);

    <T> io.reactivex.Observable<T> execWithNoSchedulerV2(RxRequest<T> request);
}

/*
 * Creates Observables for RxRequests, all running through one RxVolleyNetworkApi built from the
 * engine builder's context, common header and cache directory. Each Observable executes an
 * RxVolleyCall through RxRequestOnSubscribe. Missing timeouts are filled from the builder, and a
 * retry count above 1 adds retryWhen with RxRetryWithDelay.
 */
package com.dortefen.commoncode.network.rx.engine.volley;

import com.dortefen.commoncode.network.rx.RxHttpEngineBuilder;
import com.dortefen.commoncode.network.rx.RxRequest;
import com.dortefen.commoncode.network.rx.RxRequestObservableFactory;
import com.dortefen.commoncode.network.rx.RxRequestOnSubscribe;
import com.dortefen.commoncode.network.rx.RxRetryWithDelay;

import rx.Observable;

public class RxVolleyRequestObservableFactory implements RxRequestObservableFactory {
    private RxHttpEngineBuilder builder;
    private RxVolleyNetworkApi networkApi;

    public RxVolleyRequestObservableFactory(RxHttpEngineBuilder builder) {
        this.builder = builder;
        this.networkApi = new RxVolleyNetworkApi(builder.getContext(), this.builder.getCommonHeader(), builder.getCacheDir());
    }

    @Override
    public <T> Observable<T> createRequestObservable(RxRequest<T> request) {
        // This must happen before the call is created, because RxVolleyRequest reads the timeout
        // when it is constructed.
        if (request.getTimeout() <= 0) {
            request.setTimeout(builder.getTimeout());
        }

        // A single call serves every retry. Its ensureRequest rebuilds the request once the
        // previous attempt has finished or been canceled.
        RxVolleyCall<T> call = new RxVolleyCall<>(networkApi, request);
        int count = request.getRetryTimes();
        // A count of 0 or 1 means no retryWhen. A count of 3 gives RxRetryWithDelay(3, 0L).
        if (count > 1) {
            return Observable.create(new RxRequestOnSubscribe(call)).retryWhen(new RxRetryWithDelay
                    (count, 0L));
        }
        return Observable.create(new RxRequestOnSubscribe(call));
    }
}

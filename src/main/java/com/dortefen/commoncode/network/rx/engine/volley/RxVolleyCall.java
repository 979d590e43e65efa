/*
 * Wraps one RxRequest as a call that can run more than once. exec lazily builds an
 * RxVolleyRequest, refreshes its Range header and passes it to RxVolleyNetworkApi. cancel cancels
 * and drops the current request, so the next exec starts from a new one.
 */
package com.dortefen.commoncode.network.rx.engine.volley;

import com.dortefen.commoncode.network.Request;
import com.dortefen.commoncode.network.rx.RxCall;
import com.dortefen.commoncode.network.rx.RxRequest;

public class RxVolleyCall<T> implements RxCall<T> {
    private RxVolleyNetworkApi networkApi;
    private RxRequest<T> rxRequest;
    private RxVolleyRequest<T> request;

    public RxVolleyCall(RxVolleyNetworkApi networkApi, RxRequest<T> rxRequest) {
        this.networkApi = networkApi;
        this.rxRequest = rxRequest;
    }

    @Override
    public T exec() throws Throwable {
        ensureRequest();
        if (request != null) {
            T result;
            // Recomputes the resume offset from the download file's current size before every run.
            request.updateRangeHeaderIfNeed();
            result = networkApi.request(request);
            return result;
        }
        return null;
    }

    @Override
    public void cancel() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    private void ensureRequest() {
        // Canceled or finished requests cannot be reused, so each retry after completion gets a
        // fresh request built from the same RxRequest.
        if (request == null || request.isCanceled() || request.isFinished()) {
            request = new RxVolleyRequest<>(rxRequest);
        }
    }
}

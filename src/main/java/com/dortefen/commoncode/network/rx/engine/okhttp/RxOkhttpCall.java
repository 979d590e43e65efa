/*
 * Runs one RxRequest synchronously over OkHttp and returns the parsed result. exec checks
 * connectivity, builds or refreshes the OkHttp Request on a reused entity, runs it through the
 * OkHttpHandler singleton, rethrows any stored failure, then parses the response. cancel stops the
 * OkHttp call in flight.
 */
package com.dortefen.commoncode.network.rx.engine.okhttp;

import com.dortefen.commoncode.network.NetworkHook;
import com.dortefen.commoncode.network.NoConnectionError;
import com.dortefen.commoncode.network.rx.RxCall;
import com.dortefen.commoncode.network.rx.RxRequest;

import okhttp3.Request;

public class RxOkhttpCall<T> implements RxCall<T> {
    private OkHttpHandler handler;
    private RxRequest<T> request;
    private BaseOkHttpEntity entity;

    public RxOkhttpCall(OkHttpHandler okHttpHandler, RxRequest<T> rxRequest) {
        this.handler = okHttpHandler;
        this.request = rxRequest;
        this.entity = new BaseOkHttpEntity();
    }

    @Override
    public T exec() throws Throwable {
        // 判断是否有网络
        if (!NetworkHook.getInstance().isConnected()) {
            throw new NoConnectionError();
        }
        BaseOkHttpEntity entity = this.entity;
        if (entity == null) {
            entity = new BaseOkHttpEntity();
            this.entity = entity;
        }
        // The previous attempt's Request is read before resetEntity clears it. A repeated exec
        // therefore only refreshes headers through updateRequest instead of rebuilding the
        // request.
        Request okRequest = entity.getRequest();
        resetEntity(entity);
        if (okRequest == null) {
            // Common headers for this url come from the handler's ICommonHeader provider and are
            // appended after the request's own headers.
            okRequest = RequestAdapter.getOkhttpRequest(request, handler.getCommonHeader().get(request.getUrl()));
        } else {
            okRequest = RequestAdapter.updateRequest(request, okRequest, handler.getCommonHeader().get(request.getUrl()));
        }
        entity.setRequest(okRequest);
        OkHttpHandler.getInstance().doRequest(entity);
        if (entity.getException() != null) {
            throw entity.getException();
        }
        return RequestAdapter.parseResponse(request, entity);
    }

    @Override
    public void cancel() {
        if (entity != null && entity.getCall() != null
                && !entity.getCall().isCanceled()) {
            entity.getCall().cancel();
            // Dropping the entity means the next exec starts with a fresh one and rebuilds the
            // Request from scratch.
            entity = null;
        }

    }

    private void resetEntity(BaseOkHttpEntity entity) {
        if (entity == null) {
            return;
        }
        entity.setCall(null);
        entity.setException(null);
        entity.setRequest(null);
        entity.setResponse(null);
    }

}

/*
 * A process-wide singleton, created lazily through a holder class, that owns one OkHttpClient and
 * the common-header provider and runs requests synchronously. doRequest builds a call from the
 * entity's request and executes it on the caller's thread. It stores the call on the entity, then
 * either the response or the thrown exception, instead of throwing.
 */
package com.dortefen.commoncode.network.rx.engine.okhttp;

import com.dortefen.commoncode.network.toolbox.ICommonHeader;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpHandler {
    private ICommonHeader commonHeader;

    private OkHttpClient client;


    @Deprecated
    public static void setClient(OkHttpClient client) {
    }

    private OkHttpHandler() {

    }

    public ICommonHeader getCommonHeader() {
        return commonHeader;
    }

    public void setCommonHeader(ICommonHeader mCommonHeader) {
        this.commonHeader = mCommonHeader;
    }

    public void setOkHttpClient(OkHttpClient mOkHttpClient) {
        this.client = mOkHttpClient;
    }

    public static final OkHttpHandler getInstance() {
        return OkHttpClientHolder.instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public void doRequest(BaseOkHttpEntity entity) {
        Call call = createCall(entity);
        if (call == null) {
            // A missing request ends here and is reported through the entity's exception rather
            // than thrown.
            entity.setException(new Exception(
                    OkHttpHandler.class.getSimpleName() + ":call is empty!"));
            return;
        }
        entity.setCall(call);
        try {
            entity.setResponse(call.execute());
        } catch (Exception e) {
            entity.setException(e);
        }
    }

    private Call createCall(BaseOkHttpEntity entity) {
        if (entity == null) {
            return null;
        }
        Request request = entity.getRequest();
        if (request == null) {
            return null;
        }
        if (client == null) {
            // Built on first use when setOkHttpClient was never called, with a LogInterceptor
            // added as a network interceptor.
            client = new OkHttpClient.Builder().addNetworkInterceptor(new LogInterceptor()).build();
        }
        return client.newCall(request);
    }

    private static class OkHttpClientHolder {
        private static final OkHttpHandler instance = new OkHttpHandler();
    }
}

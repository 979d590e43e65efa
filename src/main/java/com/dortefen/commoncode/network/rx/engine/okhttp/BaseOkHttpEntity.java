/*
 * Holds one OkHttp exchange: the request to send, plus the call and then either the response or
 * the exception that OkHttpHandler.doRequest records on it. Only the request setter and the result
 * getters are public. The rest are package-private so that classes in this package fill the entity
 * and read its request.
 */
package com.dortefen.commoncode.network.rx.engine.okhttp;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class BaseOkHttpEntity {
    private Request request;
    private Response response;
    private Exception exception;
    private Call call;


    public void setRequest(Request request) {
        this.request = request;
    }

    public Response getResponse() {
        return response;
    }

    public Exception getException() {
        return exception;
    }

    public Call getCall() {
        return call;
    }

    Request getRequest(){
        return request;
    }
    void setResponse(Response r){
        this.response = r;
    }
    void setException(Exception e){
        this.exception = e;
    }
    void setCall(Call c){
        this.call = c;
    }
}

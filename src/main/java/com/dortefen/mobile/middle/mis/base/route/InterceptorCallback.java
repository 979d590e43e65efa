package com.dortefen.mobile.middle.mis.base.route;

/**
 * Told whether a request may go on or was stopped by an interceptor.
 */
public interface InterceptorCallback {
    void onContinue(RouteRequest request);

    void onIntercept(RouteRequest request, String msg);
}

package com.dortefen.mobile.middle.mis.base.route;

import java.util.List;

/**
 * Runs a list of interceptors over a request.
 */
public interface InterceptService<T extends IInterceptor> {
    void init(List<T> interceptors);

    void doIntercepts(RouteRequest request, InterceptorCallback callback);

    void destory();
}

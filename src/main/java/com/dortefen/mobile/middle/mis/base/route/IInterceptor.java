package com.dortefen.mobile.middle.mis.base.route;

/**
 * A route interceptor from the interceptor tables. Only requests it matches are given to process.
 */
public interface IInterceptor {
    boolean matched(RouteRequest request);

    void process(RouteRequest request, InterceptorCallback callback);
}

package com.dortefen.mobile.middle.mis.base.route;

/**
 * One step of the route chain. A step either answers the request or hands it on with
 * chain.process().
 */
public interface RouterInterceptor {

    RouteResponse intercept(Chain chain);

    interface Chain {
        android.content.Context getContext();

        RouteRequest getRequest();

        RouteResponse process();
    }
}

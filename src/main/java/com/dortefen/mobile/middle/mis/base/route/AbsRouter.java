package com.dortefen.mobile.middle.mis.base.route;

import android.net.Uri;

/**
 * Holds the request that build starts and the builder calls fill.
 */
public abstract class AbsRouter implements IRouter {

    protected RouteRequest routeRequest;

    public IRouter build(String path) {
        routeRequest = new RouteRequest(Uri.parse(path));
        return this;
    }

    @Override
    public IRouter callback(RouteCallback callback) {
        routeRequest.setCallBack(callback);
        return this;
    }
}

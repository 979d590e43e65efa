/*
 * Route interceptor registered with priority 1 that declines every request, since matched returns
 * false for any RouteRequest.
 */
package com.valmevio.weblib;

import com.dortefen.mobile.annotation.Interceptor;
import com.dortefen.mobile.middle.mis.base.route.IInterceptor;
import com.dortefen.mobile.middle.mis.base.route.InterceptorCallback;
import com.dortefen.mobile.middle.mis.base.route.RouteRequest;

@Interceptor(name = "Url Interceptor", priority = 1)
public class RouterInterceptor implements IInterceptor{
    @Override
    public boolean matched(RouteRequest postcard) {
        return false;
    }

    @Override
    public void process(RouteRequest postcard, InterceptorCallback callback) {
        // The value returned by getAction is discarded.
        postcard.getAction();
    }
}

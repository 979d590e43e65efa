/*
 * Passes every request straight to the rest of the chain with no check and returns whatever that
 * produces.
 */
package com.dortefen.mobile.middle.mis.base.route.chain;

import com.dortefen.mobile.middle.mis.base.route.RouteResponse;
import com.dortefen.mobile.middle.mis.base.route.RouterInterceptor;

public class ProviderValidator implements RouterInterceptor {
    @Override
    public RouteResponse intercept(Chain chain) {
        //放行
        return chain.process();
    }
}

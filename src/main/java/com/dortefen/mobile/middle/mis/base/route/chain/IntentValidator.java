package com.dortefen.mobile.middle.mis.base.route.chain;

import com.dortefen.mobile.middle.mis.base.route.RouteResponse;
import com.dortefen.mobile.middle.mis.base.route.RouteStatus;
import com.dortefen.mobile.middle.mis.base.route.RouterInterceptor;

/**
 * Finds the route for the uri: the first matcher and table entry that match give the target. The
 * implicit matcher needs no entry, so a uri that an activity can view also passes. With no match
 * the chain stops with NOT_FOUND.
 */
public class IntentValidator implements RouterInterceptor {
    @Override
    public RouteResponse intercept(Chain chain) {
        if (chain.getRequest().getUri() == null) {
            return RouteResponse.assemble(RouteStatus.FAILED, "uri is null");
        }
        if (RouteMatching.match((RealInterceptorsChain) chain, false)) {
            return chain.process();
        }
        return RouteResponse.assemble(RouteStatus.NOT_FOUND, "路由地址未找到:" + chain.getRequest().getUri());
    }
}

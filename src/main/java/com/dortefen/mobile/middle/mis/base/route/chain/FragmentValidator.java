/*
 * Runs RouteMatching in explicit-only mode, so only route table entries can produce the fragment;
 * a match leaves the target set and continues the chain, otherwise it ends with NOT_FOUND.
 */
package com.dortefen.mobile.middle.mis.base.route.chain;

import com.dortefen.mobile.middle.mis.base.route.RouteResponse;
import com.dortefen.mobile.middle.mis.base.route.RouteStatus;
import com.dortefen.mobile.middle.mis.base.route.RouterInterceptor;

/**
 * Finds the fragment route in the route table; only explicit matchers can name a fragment.
 */
public class FragmentValidator implements RouterInterceptor {
    @Override
    public RouteResponse intercept(Chain chain) {
        // Checked first because every matcher is handed this uri.
        if (chain.getRequest().getUri() == null) {
            return RouteResponse.assemble(RouteStatus.FAILED, "uri is null");
        }
        if (RouteMatching.match((RealInterceptorsChain) chain, true)) {
            return chain.process();
        }
        return RouteResponse.assemble(RouteStatus.NOT_FOUND, "路由地址未找到:" + chain.getRequest().getUri());
    }
}

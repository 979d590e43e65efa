package com.dortefen.mobile.middle.mis.base.route.chain;

import com.dortefen.mobile.middle.mis.base.route.MatcherRegistry;
import com.dortefen.mobile.middle.mis.base.route.Warehouse;
import com.dortefen.mobile.middle.mis.base.route.matcher.AbsExplicitMatcher;
import com.dortefen.mobile.middle.mis.base.route.matcher.AbsMatcher;

import java.util.Map;

/**
 * The matching shared by the intent and fragment validators. Matcher order outranks table order.
 */
final class RouteMatching {

    private RouteMatching() {
    }

    /**
     * Sets the matched matcher's object (an intent or a fragment) and class on the chain.
     *
     * @param explicitOnly true to skip matchers that do not use the route table
     */
    static boolean match(RealInterceptorsChain chain, boolean explicitOnly) {
        for (AbsMatcher matcher : MatcherRegistry.getMatcher()) {
            if (matcher instanceof AbsExplicitMatcher) {
                for (Map.Entry<String, Class<?>> entry : Warehouse.routes.entrySet()) {
                    if (matcher.match(chain.getContext(), chain.getRequest().getUri(), entry.getKey(), chain.getRequest())) {
                        chain.setTargetClass(entry.getValue());
                        chain.setTargetObject(matcher.generate(chain.getContext(), chain.getRequest().getUri(), entry.getValue()));
                        return true;
                    }
                }
            } else if (!explicitOnly && matcher.match(chain.getContext(), chain.getRequest().getUri(), null, chain.getRequest())) {
                // an implicit matcher does not use the table
                chain.setTargetObject(matcher.generate(chain.getContext(), chain.getRequest().getUri(), null));
                return true;
            }
        }
        return false;
    }
}

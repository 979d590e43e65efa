/*
 * Resolves a request URI to a provider object: each registered provider matcher is tried against
 * every key of the provider table, and the first match has its mapped class instantiated by that
 * matcher. The object is saved on the chain and returned in a success response; no next
 * interceptor is called, so this step ends the chain. Without any match, a not-found response
 * carrying the URI is returned.
 */
package com.dortefen.mobile.middle.mis.base.route.chain;

import com.dortefen.mobile.middle.mis.base.route.MatcherRegistry;
import com.dortefen.mobile.middle.mis.base.route.RouteResponse;
import com.dortefen.mobile.middle.mis.base.route.RouteStatus;
import com.dortefen.mobile.middle.mis.base.route.RouterInterceptor;
import com.dortefen.mobile.middle.mis.base.route.Warehouse;
import com.dortefen.mobile.middle.mis.base.route._Router;
import com.dortefen.mobile.middle.mis.base.route.matcher.AbsProviderMatcher;

import java.util.List;
import java.util.Map;

public class ProviderProcessor implements RouterInterceptor {

    private static final String TAG = ProviderProcessor.class.getSimpleName();

    @Override
    public RouteResponse intercept(Chain chain) {
        final RealInterceptorsChain realChain = (RealInterceptorsChain) chain;
        Map<String, Class<?>> providerTable = Warehouse.providerTable;
        List<AbsProviderMatcher> providerMatchers = MatcherRegistry.getProviderMathcer();
        // Matchers form the outer loop, so an earlier matcher wins even when a later one would
        // match an earlier key.
        for (AbsProviderMatcher matcher : providerMatchers) {
            for (Map.Entry<String, Class<?>> entry : providerTable.entrySet()) {
                boolean isMatch = matcher.match(chain.getContext(), chain.getRequest().getUri(), entry.getKey(), null);
                if (isMatch) {
                    Object targetObj = matcher.generate(chain.getContext(), null, entry.getValue());
                    realChain.setTargetObject(targetObj);
                    RouteResponse response = RouteResponse.assemble(RouteStatus.SUCCED, "");
                    response.setResult(targetObj);
                    return response;
                }
            }
        }

        String msg = String.format("服务地址未找到%s:", chain.getRequest().getUri());
        RouteResponse response = RouteResponse.assemble(RouteStatus.NOT_FOUND, msg);
        _Router.debuggable();
        return response;
    }
}

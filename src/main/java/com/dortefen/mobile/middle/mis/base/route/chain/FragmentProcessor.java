/*
 * Reads the target object that RouteMatching set on the chain and hands it the request's extras as
 * arguments, for either the platform or the androidx fragment type, then passes control on with
 * chain.process().
 */
package com.dortefen.mobile.middle.mis.base.route.chain;

import android.app.Fragment;

import com.dortefen.mobile.middle.mis.base.route.RouteResponse;
import com.dortefen.mobile.middle.mis.base.route.RouteStatus;
import com.dortefen.mobile.middle.mis.base.route.RouterInterceptor;

/**
 * Gives the new fragment the request's extras as arguments. A route whose class is not a fragment
 * fails.
 */
public class FragmentProcessor implements RouterInterceptor {
    @Override
    public RouteResponse intercept(Chain chain) {
        // The cast works only inside a RealInterceptorsChain; when no matcher set a target it is
        // null and falls to the FAILED branch.
        Object target = ((RealInterceptorsChain) chain).getTargetObject();
        if (target instanceof Fragment) {
            ((Fragment) target).setArguments(chain.getRequest().getExtras());
        } else if (target instanceof androidx.fragment.app.Fragment) {
            ((androidx.fragment.app.Fragment) target).setArguments(chain.getRequest().getExtras());
        } else {
            return RouteResponse.assemble(RouteStatus.FAILED, "路由地址不是Fragment:" + chain.getRequest().getUri());
        }
        return chain.process();
    }
}

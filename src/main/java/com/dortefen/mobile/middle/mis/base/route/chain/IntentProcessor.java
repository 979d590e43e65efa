package com.dortefen.mobile.middle.mis.base.route.chain;

import android.content.Intent;
import android.text.TextUtils;

import com.dortefen.mobile.middle.mis.base.route.RouteResponse;
import com.dortefen.mobile.middle.mis.base.route.RouteStatus;
import com.dortefen.mobile.middle.mis.base.route.RouterInterceptor;

/**
 * Fills the matched intent with the request's extras, flags and action. A route whose class is
 * not an activity gives no intent and fails.
 */
public class IntentProcessor implements RouterInterceptor {
    @Override
    public RouteResponse intercept(Chain chain) {
        RealInterceptorsChain realChain = (RealInterceptorsChain) chain;
        if (!(realChain.getTargetObject() instanceof Intent)) {
            return RouteResponse.assemble(RouteStatus.FAILED, "路由地址不是页面:" + chain.getRequest().getUri());
        }
        Intent intent = (Intent) realChain.getTargetObject();
        intent.putExtras(chain.getRequest().getExtras());
        intent.addFlags(chain.getRequest().getFlags());
        if (!TextUtils.isEmpty(chain.getRequest().getAction())) {
            intent.setAction(chain.getRequest().getAction());
        }
        return chain.process();
    }
}

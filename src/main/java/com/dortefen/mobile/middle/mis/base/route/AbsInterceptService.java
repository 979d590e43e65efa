package com.dortefen.mobile.middle.mis.base.route;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the interceptors in list order. Each one that matches the request decides whether it goes
 * on; one that does not match is skipped. When all let it pass, the callback continues.
 */
abstract class AbsInterceptService<T extends IInterceptor> implements InterceptService<T> {

    protected final List<T> interceptors = new ArrayList<>();

    @Override
    public void init(List<T> list) {
        interceptors.clear();
        if (list != null) {
            interceptors.addAll(list);
        }
    }

    @Override
    public void doIntercepts(RouteRequest request, InterceptorCallback callback) {
        next(0, request, callback);
    }

    private void next(int index, RouteRequest request, final InterceptorCallback callback) {
        for (int i = index; i < interceptors.size(); i++) {
            T interceptor = interceptors.get(i);
            if (interceptor.matched(request)) {
                final int nextIndex = i + 1;
                interceptor.process(request, new InterceptorCallback() {
                    @Override
                    public void onContinue(RouteRequest request) {
                        next(nextIndex, request, callback);
                    }

                    @Override
                    public void onIntercept(RouteRequest request, String msg) {
                        callback.onIntercept(request, msg);
                    }
                });
                return;
            }
        }
        callback.onContinue(request);
    }

    @Override
    public void destory() {
        interceptors.clear();
    }
}

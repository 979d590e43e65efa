package com.dortefen.mobile.middle.mis.base.route;

import com.dortefen.mobile.middle.mis.base.route.util.RLog;

import java.util.List;

/**
 * The interceptors of the interceptor tables, in priority order (lowest first).
 */
public class InterceptServiceImp extends AbsInterceptService<IInterceptor> {

    /**
     * A null list loads every interceptor registered in Warehouse.interceptors.
     */
    @Override
    public void init(List<IInterceptor> list) {
        super.init(list);
        if (list != null) {
            return;
        }
        for (Class<?> interceptorClass : Warehouse.interceptors.values()) {
            try {
                interceptors.add((IInterceptor) interceptorClass.newInstance());
            } catch (Exception e) {
                RLog.e("interceptor " + interceptorClass.getName() + " can not be created", e);
            }
        }
    }
}

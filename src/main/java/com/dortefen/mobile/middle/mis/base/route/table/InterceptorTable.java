package com.dortefen.mobile.middle.mis.base.route.table;

import java.util.Map;

/**
 * Intercepter table, router will add the mapping of Interceptor and priority via handle method
 */
public interface InterceptorTable {

    /**
     * Map the priority and its interceptor in the current mis.
     *
     * @param interceptorMap containing the priority and interceptor
     */
    void handle(Map<Integer, Class<?>> interceptorMap);
}

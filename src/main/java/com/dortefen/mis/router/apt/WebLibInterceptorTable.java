/*
 * Registers RouterInterceptor under the integer key 1 in the caller's interceptor map. A later put
 * with the same key would replace it.
 */
package com.dortefen.mis.router.apt;

import com.valmevio.weblib.RouterInterceptor;
import com.dortefen.mobile.middle.mis.base.route.table.InterceptorTable;

import java.util.Map;

public class WebLibInterceptorTable implements InterceptorTable {

    @Override
    public void handle(Map<Integer, Class<?>> map) {
        map.put(1, RouterInterceptor.class);
    }
}

package com.dortefen.mobile.middle.mis.base.route;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The route and interceptor tables loaded by init. routes holds every path; providerTable holds
 * the paths whose class is an IProvider.
 */
public class Warehouse {
    public static final Map<String, Class<?>> routes = new HashMap<>();
    public static final Map<Integer, Class<?>> interceptors = new TreeMap<>();
    public static final Map<String, Class<?>> providerTable = new HashMap<>();

    static void beforeLoad() {
        routes.clear();
        interceptors.clear();
        providerTable.clear();
    }

    static void afterLoad() {
        for (Map.Entry<String, Class<?>> entry : routes.entrySet()) {
            if (IProvider.class.isAssignableFrom(entry.getValue())) {
                providerTable.put(entry.getKey(), entry.getValue());
            }
        }
    }
}

package com.dortefen.mobile.middle.mis.base.route.table;

import java.util.Map;

/**
 * Route table, router will add the mapping of url and class via handle method.
 */
public interface RouteTable {

    /**
     * Fill the route table of your mis class.
     *
     * @param routeTable Map
     */
    void handle(Map<String, Class<?>> routeTable);
}

package com.dortefen.mis.router.apt;

import com.wb.college.imimpl.providers.IMChatDetailServiceProvider;
import com.wb.college.imimpl.providers.IMChatListServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.table.RouteTable;

import java.util.Map;

/**
 * Chat routes. The list and the detail each have their own key and class.
 */
public class ImimplRouteTable implements RouteTable {

    @Override
    public void handle(Map<String, Class<?>> map) {
        map.put("college://im/chatList", IMChatListServiceProvider.class);
        map.put("college://im/chatDetail", IMChatDetailServiceProvider.class);
    }
}

/*
 * Forwards each action-log call from the RN framework to ActionLogUtils, adding the application
 * context held by RNLifeCycle and passing all other arguments through unchanged.
 */
package com.valmevio.collegernimpl.kit.config.actionlog;

import com.valmevio.collegernimpl.cube.RNLifeCycle;
import com.dortefen.actionlog.client.ActionLogUtils;
import com.dortefen.rn.config.IWubaActionLogHandler;

import java.util.HashMap;

public class WBRNCollegeActionLogHandler implements IWubaActionLogHandler {
    @Override
    public void writeActionLog(String pagetype, String actiontype, String cate, HashMap<String, Object> reserved,
            String... action) {
        ActionLogUtils.writeActionLogWithMap(RNLifeCycle.getApplicationContext(), pagetype, actiontype, cate, reserved, action);
    }
}

/*
 * Holds one process-wide WeChat API handle and share config. init creates the handle with the
 * config's WeChat id and registers it once. The flag is set first, so any later call returns early
 * and the first config stays in force.
 */
package com.dortefen.collegeshareimp.kit.manager;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dortefen.collegeshareimp.kit.config.ShareConfig;

public class ShareManager {
    public static IWXAPI wxApi;
    public static ShareConfig config;
    private static boolean initialized = false;

    public static void init(Context context, ShareConfig config) {
        if (initialized) {
            return;
        }
        initialized = true;
        ShareManager.config = config;
        wxApi = WXAPIFactory.createWXAPI(context, config.getWxId(), true);
        wxApi.registerApp(ShareManager.config.getWxId());
    }
}

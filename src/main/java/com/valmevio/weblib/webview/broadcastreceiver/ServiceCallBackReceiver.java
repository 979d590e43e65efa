/*
 * Receives a broadcast and, only when its appId is "charge" and its serviceName is "WXPayService",
 * passes the int extra "extraData" (-1 when absent) to the cached config's serviceCallBack; other
 * broadcasts, or no cached config, are ignored.
 */
package com.valmevio.weblib.webview.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valmevio.weblib.webview.configcache.ConfigCache;

public class ServiceCallBackReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String appId = intent.getStringExtra("appId");
        String serviceName = intent.getStringExtra("serviceName");
        if ("charge".equals(appId) && "WXPayService".equals(serviceName)) {
            if(ConfigCache.getInstance().getConfig() != null){
                ConfigCache.getInstance().getConfig().serviceCallBack(intent.getIntExtra("extraData", -1));
            }
        }
    }
}

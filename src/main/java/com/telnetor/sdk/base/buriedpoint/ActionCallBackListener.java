/*
 * Tracking callback: action ID, page ID, a string map of data and a time.
 */
package com.telnetor.sdk.base.buriedpoint;

import java.util.HashMap;

/**
 * 收银台埋点回调，由宿主应用通过 PaySDKManager.setCallBackListener 设置
 */
public interface ActionCallBackListener {
    void onActionCallBack(String actionID, String pageID, HashMap<String, String> data, long time);
}

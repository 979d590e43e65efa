/* Stand-in for the Baidu map SDK's navigation view listener (the SDK is not served by a registry here). */
package com.baidu.platform.comapi.map;

public interface NaviMapViewListener {
    void onAction(int action, Object arg);
}

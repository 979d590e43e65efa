/*
 * Callback that RNBridgeProcessor.onDestroy invokes on cached delegates that implement it.
 */
package com.valmevio.collegernimpl.kit.listener;

/**
 * 页面销毁监听者
 *
 */
public interface ActivityDestroyListener {
    void onActivityDestroy();
}

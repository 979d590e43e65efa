/*
 * Subclasses the gesture-handler root view and overrides only touch dispatch, passing the parent's
 * result through whenever no exception occurs.
 */
package com.dortefen.rn.views

import android.content.Context
import android.view.MotionEvent
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView
import com.dortefen.rn.WubaRNManager

/**
 * 在dispatchTouchEvent处捕获RNGestureHandlerEnabledRootView抛出的异常并记录日志，避免崩溃。
 */
class FixedRNGestureHandlerEnabledRootView(context: Context?) : RNGestureHandlerEnabledRootView(context) {
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Stays false if the parent throws, so the event is reported as not consumed; only
        // Exception is caught, so Errors still propagate.
        var result = false
        try {
            result = super.dispatchTouchEvent(ev)
        } catch (e: Exception) {
            WubaRNManager.getInstance().writeLog(FixedRNGestureHandlerEnabledRootView::class.java, "dispatchTouchEvent崩溃: " + e.toString())
        }
        return result
    }
}

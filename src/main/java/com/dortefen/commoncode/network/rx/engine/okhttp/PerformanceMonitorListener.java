package com.dortefen.commoncode.network.rx.engine.okhttp;

import okhttp3.Request;

/**
 * Told the timing of each request run through a PerformanceMonitorEntity.
 */
@Deprecated
public interface PerformanceMonitorListener {
    void doMonitor(Request request, long startTime, long responseTime, long finishTime);
}

/*
 * An entity that timestamps a request for a static monitor listener. Reading the request records
 * the start time. Storing a response records the response and finish times, then notifies the
 * listener, if one is set, with the request and all three times.
 */
package com.dortefen.commoncode.network.rx.engine.okhttp;

import okhttp3.Request;
import okhttp3.Response;

@Deprecated
public class PerformanceMonitorEntity extends BaseOkHttpEntity {
    private static PerformanceMonitorListener monitorListener;
    private long startTime;
    private long responseTime;
    private long finishTime;
    private Request request2;

    @Override
    Request getRequest() {
        request2 = super.getRequest();
        startTime = System.currentTimeMillis();
        return request2;
    }

    @Override
    void setResponse(Response r) {
        super.setResponse(r);
        responseTime = System.currentTimeMillis();
        finishTime = System.currentTimeMillis();
        notifyMonitor();
    }

    public static void setMonitorListener(PerformanceMonitorListener listener) {
        monitorListener = listener;
    }

    private void notifyMonitor() {
        PerformanceMonitorListener listener = monitorListener;
        if (listener != null) {
            listener.doMonitor(request2, startTime, responseTime, finishTime);
        }
    }
}

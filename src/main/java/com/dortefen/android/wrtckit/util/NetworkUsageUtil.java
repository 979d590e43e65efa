/*
 * Measures this app's traffic over one span: start records the UID's received and sent byte
 * counters under a tag, and stop logs the differences and clears the tag. A second start replaces
 * the first, and a stop with no pending start logs nothing.
 */
package com.dortefen.android.wrtckit.util;

import android.net.TrafficStats;
import android.os.Process;
import android.util.Log;

/**
 * 通话流量统计：start 记下本应用收发字节数，stop 打印这段时间用掉的流量
 */
public class NetworkUsageUtil {

    private static final String TAG = "NetworkUsageUtil";

    private static String currentTag;
    private static long startRxBytes;
    private static long startTxBytes;

    public static synchronized void start(String tag) {
        currentTag = tag;
        startRxBytes = TrafficStats.getUidRxBytes(Process.myUid());
        startTxBytes = TrafficStats.getUidTxBytes(Process.myUid());
    }

    public static synchronized void stop() {
        if (currentTag == null) {
            return;
        }
        long rx = TrafficStats.getUidRxBytes(Process.myUid()) - startRxBytes;
        long tx = TrafficStats.getUidTxBytes(Process.myUid()) - startTxBytes;
        // A negative difference is logged as 0.
        Log.d(TAG, currentTag + " received " + Math.max(rx, 0) + " bytes, sent " + Math.max(tx, 0) + " bytes");
        currentTag = null;
    }
}

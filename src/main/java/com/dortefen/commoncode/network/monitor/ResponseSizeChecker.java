/*
 * Checks one response's size against the configured limit and the free heap, and reports hits. The
 * constructor captures url, params and limit, so OOMReporter must already be set up.
 * checkBytesLimit() records the sizes when the size is exceeded, and report() sends the ReportLog,
 * optionally refined from an OutOfMemoryError message.
 */
package com.dortefen.commoncode.network.monitor;

import java.util.Map;

public class ResponseSizeChecker {
    private ReportLog reportLog;
    private long limit;
    private boolean outOfLimit;

    /**
     * The offsets below are measured on this sample text; report() finds the same markers in the
     * real message, since its numbers may differ in length.
     */
    private static final String TEMPLATE = "Failed to allocate a 506286436 byte allocation with 16777216 free bytes and 251MB until OOM";
    /**
     * Evaluates to 21, the length of the fixed message prefix that report() skips before reading
     * the requested size.
     */
    private static int PREFIX_LENGTH = "Failed to allocate a ".length();
    private static int ALLOCATE_END_INDEX = TEMPLATE.indexOf(" byte allocation");
    private static int FREE_START_INDEX = TEMPLATE.indexOf("with ") + "with ".length();
    private static int FREE_END_INDEX = TEMPLATE.indexOf(" free bytes");

    public ResponseSizeChecker(String url, Map<String, String> params) {
        reportLog = new ReportLog(url);
        reportLog.setParams(params);
        limit = OOMReporter.getInstance().getResponseSizeLimit();
    }

    /**
     * With a 10 MiB limit and 200 MB free, 12 MiB exceeds the smaller bound and returns true;
     * sizes and limit are stored only in that case, and outOfLimit is overwritten on each call.
     */
    public boolean checkBytesLimit(long bytes) {
        long available = OOMReporter.getInstance().availableMemory();
        // bytes大于可用内存和设定的上线的最小值都是超限
        outOfLimit = bytes > Math.min(limit, available);
        if (outOfLimit) {
            reportLog.setSizes(bytes, available);
            reportLog.sizeLimit = limit;
        }

        return outOfLimit;
    }

    public boolean isOutOfLimit() {
        return outOfLimit;
    }

    public void dump(long bytes) {

    }

    /**
     * Failed to allocate a %d byte allocation with %d free bytes and %dMB until OOM
     */
    public void report(OutOfMemoryError... e) {
        ReportLog log = reportLog;
        if (e != null && e.length > 0) {
            String msg = e[0].getMessage();
            // In the sample text the requested size runs from index 21 to just before " byte
            // allocation" (506286436), and the free size lies between "with " and " free bytes"
            // (16777216); if either marker is missing, the sizes stay as checkBytesLimit stored
            // them.
            if (msg != null && msg.startsWith("Failed to allocate a ")) {
                int allocateEnd = msg.indexOf(" byte allocation", PREFIX_LENGTH);
                int withIndex = allocateEnd < 0 ? -1 : msg.indexOf("with ", allocateEnd);
                int freeStart = withIndex + "with ".length();
                int freeEnd = withIndex < 0 ? -1 : msg.indexOf(" free bytes", freeStart);
                if (allocateEnd >= 0 && freeEnd >= 0) {
                    String bytes2Allocate = msg.substring(PREFIX_LENGTH, allocateEnd);
                    String available = msg.substring(freeStart, freeEnd);
                    log.setSizesFromStrings(bytes2Allocate, available);
                }
            }
        }

        // Runs even with no error or with an unparsed message, so every call to report() sends a
        // hit.
        OOMReporter.getInstance().reportLimitHit(log);
    }

    public Throwable throwable() {
        return new Throwable("Response length out of limit: " + reportLog.url);
    }

}

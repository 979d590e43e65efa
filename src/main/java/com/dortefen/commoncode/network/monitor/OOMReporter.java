/*
 * Holds one process-wide reporter that sets the response size limit and receives limit hits.
 * RxHttpEngineBuilder.build() creates it through with(). ResponseSizeChecker then calls
 * getInstance() for the limit and the free heap, and hands a filled ReportLog to reportLimitHit().
 */
package com.dortefen.commoncode.network.monitor;

public class OOMReporter {
    private static volatile OOMReporter instance;
    private static final long DEFAULT_RESPONSE_SIZE = 10 * 1024 * 1024;

    private IReport reporter;
    private long responseSize;

    /**
     * Throws until with() has run, so a ResponseSizeChecker created before the engine is built
     * fails in its constructor.
     */
    static OOMReporter getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must Initialize OOMReporter before using singleton()");
        }
        return instance;
    }

    /**
     * Double-checked creation on the volatile field, so only the first reporter passed in is kept
     * and later arguments are ignored.
     */
    public static OOMReporter with(IReport reporter) {
        if (instance == null) {
            synchronized (OOMReporter.class) {
                if (instance == null) {
                    instance = new OOMReporter(reporter);
                }
            }
        }

        return instance;
    }

    private OOMReporter(IReport reporter) {
        this.reporter = reporter;
        if (reporter != null) {
            responseSize = reporter.customResponseSize();
        }
    }

    /**
     * Gives the bytes the heap can still grow by, as max minus (total minus free); with max 256
     * MB, total 64 MB and free 16 MB it returns 208 MB.
     */
    protected long availableMemory() {
        Runtime info = Runtime.getRuntime();
        long totalMem = info.totalMemory();
        long freeMem = info.freeMemory();
        long usedMemInMB = totalMem - freeMem;
        long maxHeapSizeInMB = info.maxMemory();
        return maxHeapSizeInMB - usedMemInMB;
    }

    protected long getResponseSizeLimit() {
        // A custom size of zero or less falls back to 10 * 1024 * 1024 = 10485760 bytes.
        return responseSize <= 0 ? DEFAULT_RESPONSE_SIZE : responseSize;
    }

    protected void reportLimitHit(ReportLog log) {
        if (reporter != null) {
            try {
                reporter.onSizeLimitHit(log);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface IReport {
        long customResponseSize();

        void onSizeLimitHit(ReportLog log);
    }
}

/*
 * Times the span from RN_start to RN_ready and also samples the used heap at each key, appending
 * the difference as a third field after the bundle ID and the elapsed time.
 */
package com.dortefen.rn.strategy.statistics.operations;

import java.util.List;

public class EngineInitSSOperation extends BaseSSOperation {

    private long startMemory;
    private long finishMemory;

    @Override
    public String startKey() {
        return "RN_start";
    }

    @Override
    public String finishKey() {
        return "RN_ready";
    }

    @Override
    public String pageType() {
        return "RN";
    }

    @Override
    public String actionType() {
        return "RN_ready";
    }

    @Override
    public void calculateExtraData(List<String> extraDatas) {

        // This is the used-memory difference in bytes, and it can be negative if memory was freed
        // in between. For example, 20000000 then 23500000 gives "3500000".
        extraDatas.add("" + (finishMemory - startMemory));
    }

    @Override
    void onStartRecorded() {
        super.onStartRecorded();
        Runtime runtime = Runtime.getRuntime();
        long freeSize = runtime.freeMemory();
        long totalSize = runtime.totalMemory();
        // Used heap is computed as total minus free, as Runtime reports them at the moment the
        // start is recorded.
        startMemory = totalSize - freeSize;
    }

    @Override
    void onFinishRecorded() {
        super.onFinishRecorded();
        Runtime runtime = Runtime.getRuntime();
        long freeSize = runtime.freeMemory();
        long totalSize = runtime.totalMemory();
        finishMemory = totalSize - freeSize;
    }
}

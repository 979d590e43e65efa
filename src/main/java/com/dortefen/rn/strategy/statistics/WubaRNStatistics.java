/*
 * Routes timestamp events for one bundle to the timing operations. The Builder collects the
 * operations. The constructor indexes each operation under both its start and finish key, stamps
 * it with the bundle ID and attaches one shared listener. recordTimeStamp forwards each key to
 * every operation indexed under it. When an operation completes, the listener reports its data to
 * WubaRNManager and resets the operation for the next run.
 */
package com.dortefen.rn.strategy.statistics;

import android.text.TextUtils;

import com.facebook.react.common.MapBuilder;
import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.strategy.statistics.operations.BaseSSOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WubaRNStatistics {
    private String bundleId;

    /**
     * One key can map to several operations. For example, if both are assembled, "Buz_fetch_end"
     * is the finish key of BuzAPISSOperation and the start key of BuzRenderTimeSSOperation, so a
     * single record drives both.
     */
    private Map<String, List<BaseSSOperation>> bundleOperations;

    private OperationLifeCircleListener lifeCircleListener;

    private WubaRNStatistics(List<BaseSSOperation> operations, String bundleId) {
        bundleOperations = MapBuilder.newHashMap();
        this.bundleId = bundleId;
        for (BaseSSOperation ssOperation : operations) {
            List<BaseSSOperation> startKeyoOperationList = bundleOperations.get(ssOperation.startKey());
            // The list is created the first time a key is seen and added to on later sightings.
            startKeyoOperationList = null == startKeyoOperationList ? new ArrayList<BaseSSOperation>() : startKeyoOperationList;
            startKeyoOperationList.add(ssOperation);
            bundleOperations.put(ssOperation.startKey(), startKeyoOperationList);

            List<BaseSSOperation> finishKeyOpetationList = bundleOperations.get(ssOperation.finishKey());
            finishKeyOpetationList = null == finishKeyOpetationList ? new ArrayList<BaseSSOperation>() : finishKeyOpetationList;
            finishKeyOpetationList.add(ssOperation);
            bundleOperations.put(ssOperation.finishKey(), finishKeyOpetationList);

            // setBundleId ignores a null or empty id, which leaves the operation's default in
            // place.
            ssOperation.setBundleId(this.bundleId);

            // The listener is created lazily inside the loop, so it stays null when there are no
            // operations. All operations share the one instance.
            if (null == lifeCircleListener) {
                lifeCircleListener = new OperationLifeCircleListener();
            }
            ssOperation.setOperationFinishListener(lifeCircleListener);
        }
    }

    /**
     * Null or empty keys are dropped here, and keys that no operation uses find no list and are
     * skipped.
     */
    public void recordTimeStamp(String key, Long timeStamp) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        List<BaseSSOperation> operations = bundleOperations.get(key);
        if (null != operations) {
            for (BaseSSOperation operation : operations) {
                operation.recordTimeStamp(key, timeStamp);
            }
        }
    }

    public static class Builder {
        List<BaseSSOperation> operations;

        public Builder() {
            operations = new ArrayList<BaseSSOperation>();
        }

        public Builder assemble(BaseSSOperation ssOperation) {
            operations.add(ssOperation);
            return this;
        }

        /**
         * Each build passes the same list and the same operation objects, so building twice
         * re-indexes them and rebinds their bundle ID.
         */
        public WubaRNStatistics build(String bundleId) {
            return new WubaRNStatistics(operations, bundleId);
        }
    }

    private static class OperationLifeCircleListener implements BaseSSOperation.OperationFinishListener {

        @Override
        public void onOperationFinish(BaseSSOperation operation) {
            // extraData returns null when the stamps are equal or reversed, and that null is
            // passed on unchanged.
            WubaRNManager.getInstance().statistics(operation.pageType(), operation.actionType(), operation.extraData());
            // This clears the collected fields and zeros both stamps, so the operation can time
            // its next run.
            operation.resetData();
        }
    }
}

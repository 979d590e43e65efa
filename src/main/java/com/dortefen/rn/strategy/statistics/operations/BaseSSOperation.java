/*
 * Base for a timing between two named keys. Both stamps start at zero. recordTimeStamp stores
 * values only for those two keys and runs a start or finish hook. When a finish arrives after a
 * nonzero start, it notifies the listener. extraData then yields the bundle ID, the elapsed time
 * and any subclass fields. resetData zeros the stamps for reuse.
 */
package com.dortefen.rn.strategy.statistics.operations;

import android.text.TextUtils;

import com.dortefen.rn.common.log.WubaRNLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseSSOperation {
    private static final Long ZERO = new Long(0);

    private List<String> extraDatas;

    private Map<String, Long> timeStamps;

    private String bundleId;

    private OperationFinishListener finishListener;

    public BaseSSOperation() {
        extraDatas = new ArrayList<String>();
        timeStamps = new HashMap<String, Long>(2);
        bundleId = "";
        // initTimeStamps calls the abstract startKey and finishKey from inside the constructor,
        // before subclass fields are set, so those methods must not depend on subclass state.
        initTimeStamps();
    }

    public abstract String startKey();

    public abstract String finishKey();

    public abstract String pageType();

    public abstract String actionType();

    public abstract void calculateExtraData(List<String> extraDatas);

    public String[] extraData() {
        Long startTimeStamp = timeStamps.get(startKey());
        Long finishTimeStamp = timeStamps.get(finishKey());
        // Both stamps are non-null because initTimeStamps puts them, so unboxing here is safe. If
        // the stamps are equal or reversed, the result is null. For example, start 1000 and finish
        // 1250 give "250".
        if (startTimeStamp >= finishTimeStamp) {
            WubaRNLogger.e("Invalidate statistics time stamp.");
            return null;
        }

        Long timeStamp = finishTimeStamp - startTimeStamp;
        // Entries are appended to a list that persists across calls, so calling this twice without
        // resetData repeats them.
        extraDatas.add(bundleId);
        extraDatas.add(timeStamp.toString());
        calculateExtraData(extraDatas);
        return extraDatas.toArray(new String[extraDatas.size()]);
    }

    public void recordTimeStamp(String key, Long timeStamp) {
        // Keys other than this operation's two keys are ignored.
        if (timeStamps.containsKey(key)) {
            timeStamps.put(key, timeStamp);
            if (key.equals(startKey())) {
                onStartRecorded();
            } else if (key.equals(finishKey())) {
                // The Long is unboxed and compared with zero. A finish that arrives with no start
                // recorded is stored, but neither the finish hook nor the listener runs.
                if (timeStamps.get(startKey()) != 0l) {
                    onFinishRecorded();
                    if (null != finishListener) {
                        finishListener.onOperationFinish(BaseSSOperation.this);
                    }
                }
            }
        }
    }

    public void setBundleId(String bundleId) {
        if (TextUtils.isEmpty(bundleId)) {
            return;
        }
        this.bundleId = bundleId;
    }

    public void setOperationFinishListener(OperationFinishListener operationFinishListener) {
        this.finishListener = operationFinishListener;
    }

    /**
     * These are package-private hooks that subclasses in this package override to act when a stamp
     * is recorded.
     */
    void onStartRecorded() {

    }

    void onFinishRecorded() {

    }

    public void resetData() {
        extraDatas.clear();
        initTimeStamps();
    }

    public interface OperationFinishListener {
        void onOperationFinish(BaseSSOperation operation);
    }

    private void initTimeStamps() {
        timeStamps.put(startKey(), ZERO);
        timeStamps.put(finishKey(), ZERO);
    }
}

package com.dortefen.rn.strategy.statistics.operations;

import java.util.List;

/**
 * Times the span from Buz_fetch_start to Buz_fetch_end and reports it as page RN with action
 * Buz_fetch_end. It adds no fields beyond the bundle ID and the elapsed time.
 */
public class BuzAPISSOperation extends BaseSSOperation {
    @Override
    public String startKey() {
        return "Buz_fetch_start";
    }

    @Override
    public String finishKey() {
        return "Buz_fetch_end";
    }

    @Override
    public String pageType() {
        return "RN";
    }

    @Override
    public String actionType() {
        return "Buz_fetch_end";
    }

    @Override
    public void calculateExtraData(List<String> extraDatas) {
    }
}

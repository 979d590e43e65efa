/*
 * Times the span from RN_fetch_bundle_start to RN_fetch_bundle_end and reports it as page RN with
 * action RN_fetch_bundle_end. It adds no fields beyond the bundle ID and the elapsed time.
 */
package com.dortefen.rn.strategy.statistics.operations;

import java.util.List;

public class APIResponseSSOperation extends BaseSSOperation {
    @Override
    public String startKey() {
        return "RN_fetch_bundle_start";
    }

    @Override
    public String finishKey() {
        return "RN_fetch_bundle_end";
    }

    @Override
    public String pageType() {
        return "RN";
    }

    @Override
    public String actionType() {
        return "RN_fetch_bundle_end";
    }

    @Override
    public void calculateExtraData(List<String> extraDatas) {

    }
}

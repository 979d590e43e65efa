package com.dortefen.rn.strategy.statistics.operations;

import java.util.List;

/**
 * Spans from RN_fetch_bundle_start, the start key of APIResponseSSOperation, to Buz_page_display,
 * the finish key of BuzRenderTimeSSOperation. It reports action RN_page_display and adds no extra
 * fields.
 */
public class RNTotalTimeSSOperation extends BaseSSOperation {
    @Override
    public String startKey() {
        return "RN_fetch_bundle_start";
    }

    @Override
    public String finishKey() {
        return "Buz_page_display";
    }

    @Override

    public String pageType() {
        return "RN";
    }

    @Override
    public String actionType() {
        return "RN_page_display";
    }

    @Override
    public void calculateExtraData(List<String> extraDatas) {
    }
}

package com.dortefen.rn.strategy.statistics.operations;

import java.util.List;

/**
 * Times the span from Buz_fetch_end to Buz_page_display. When both are assembled, a single
 * Buz_fetch_end record also finishes BuzAPISSOperation. It adds no extra fields.
 */
public class BuzRenderTimeSSOperation extends BaseSSOperation {
    @Override
    public String startKey() {
        return "Buz_fetch_end";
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
        return "Buz_page_display";
    }

    @Override
    public void calculateExtraData(List<String> extraDatas) {

    }
}

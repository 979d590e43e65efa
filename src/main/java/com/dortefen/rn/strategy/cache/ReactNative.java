/*
 * Holds a BundleInfo together with a WubaRN. The BundleInfo is fixed at construction, while
 * updateWubaRN swaps the WubaRN in place, so getWubaRN returns whichever instance was set most
 * recently.
 */
package com.dortefen.rn.strategy.cache;

import com.dortefen.rn.WubaRN;
import com.dortefen.rn.common.bean.BundleInfo;

public class ReactNative {
    private WubaRN wubaRN;
    private BundleInfo bundleInfo;

    public ReactNative(BundleInfo bundleInfo, WubaRN wubaRN) {
        this.wubaRN = wubaRN;
        this.bundleInfo = bundleInfo;
    }

    public WubaRN getWubaRN() {
        return wubaRN;
    }

    public BundleInfo getBundleInfo() {
        return bundleInfo;
    }

    /**
     * This reads through to the BundleInfo, so a null BundleInfo makes this call throw.
     */
    public String getBundleID() {
        return bundleInfo.getBundleID();
    }

    public void updateWubaRN(WubaRN wubaRN) {
        this.wubaRN = wubaRN;
    }
}

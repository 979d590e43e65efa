/*
 * Wraps a ReactApplicationContext and carries a fragment id and a bundle id beside it, so modules
 * built from one package can tell which fragment and bundle they serve; real() hands back the
 * wrapped context.
 */
package com.dortefen.rn.base;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactApplicationContextWrapper extends ReactApplicationContext {
    /**
     * Starts as the constructor argument. registRealReactApplicationContext may replace it later,
     * and real() returns whichever context is current.
     */
    private ReactApplicationContext realContext;
    private int fragmentId;
    private String bundleId;

    public ReactApplicationContextWrapper(ReactApplicationContext realContext) {
        super(realContext);
        this.realContext = realContext;
    }

    public ReactApplicationContext real() {
        return this.realContext;
    }

    public void registRealReactApplicationContext(ReactApplicationContext realContext) {
        this.realContext = realContext;
    }

    public int getFragmentId() {
        return fragmentId;
    }

    public void setFragmentid(int fragmentid) {
        fragmentId = fragmentid;
    }

    public void setBundleID(String bundleID) {
        bundleId = bundleID;
    }

    public String getBundleID() {
        return bundleId;
    }
}

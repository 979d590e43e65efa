package com.valmevio.collegernimpl.lib.model;

/**
 * Parameters of the older ReactContainer call: the bundle to open.
 */
public class RNContainerBean {
    private String bundleId;

    public String getBundleId() {
        return bundleId;
    }
}

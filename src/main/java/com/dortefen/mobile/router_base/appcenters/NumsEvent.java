/*
 * Mutable holder of an app id, a count and an extra string; the two-argument constructor sets
 * extra to an empty string.
 */
package com.dortefen.mobile.router_base.appcenters;

public class NumsEvent {

    public String appId;

    public int nums;

    public String extra;

    public NumsEvent(String appId, int nums) {
        this(appId,nums,"");
    }

    public NumsEvent(String appId, int nums, String extra) {
        this.appId = appId;
        this.nums = nums;
        this.extra = extra;
    }
}

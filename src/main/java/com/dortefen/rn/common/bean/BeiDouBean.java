/*
 * Holds a bundle id, protocol and pid. The one-string constructor puts its argument in both
 * protocol and pid and leaves bundleId at "1" unless the two-string form overwrites it.
 */
package com.dortefen.rn.common.bean;

public class BeiDouBean {
    public BeiDouBean(String bundleId, String protocol, String pid) {
        this.bundleId = bundleId;
        this.protocol = protocol;
        this.pid = pid;
    }

    public String bundleId = "1";
    public String protocol;
    public String pid;


    public BeiDouBean(String msg) {
        this.protocol = msg;
        this.pid = msg;
    }


    public BeiDouBean(String bundleId, String msg) {
        this(msg);
        this.bundleId = bundleId;
    }
}

/*
 * Mutable holder of a cmd string and a type string.
 */
package com.valmevio.collegernimpl.lib.model;

public class LoadingBarBean {
    public String cmd;
    public String type;

    public LoadingBarBean(String cmd, String type) {
        this.cmd = cmd;
        this.type = type;
    }
}

/*
 * Holds a session's extra string; the setter turns null into an empty string, so getExtra never
 * returns null.
 */
package com.common.gmacs.parse.contact;

/**
 * 会话属性，extra 为业务附加的显示信息。
 */
public class SessionAttribute {

    private String extra = "";

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra == null ? "" : extra;
    }
}

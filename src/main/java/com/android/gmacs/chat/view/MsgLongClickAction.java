/*
 * Holds one long-press menu entry as an action string and an Integer res, read through getters.
 */
package com.android.gmacs.chat.view;

public class MsgLongClickAction {

    String action;
    Integer res;

    public MsgLongClickAction(String action, Integer res) {
        this.action = action;
        this.res = res;
    }

    public String getAction() {
        return action;
    }

    public Integer getRes() {
        return res;
    }
}

/*
 * Pairs a text value with its qaLog string; @Keep retains it through code shrinking.
 */
package com.android.gmacs.bean;

import androidx.annotation.Keep;

@Keep
public class AiToolsBean {
    public String text;
    public String qaLog;

    public AiToolsBean() {
    }

    public AiToolsBean(String qaLog, String text) {
        this.text = text;
        this.qaLog = qaLog;
    }
}

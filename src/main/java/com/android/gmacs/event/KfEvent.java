package com.android.gmacs.event;

/**
 * Posted by BangBangLogic with the AI quick replies (a JSON array as text; empty when none came).
 */
public class KfEvent {
    public final String json;

    public KfEvent(String json) {
        this.json = json;
    }
}

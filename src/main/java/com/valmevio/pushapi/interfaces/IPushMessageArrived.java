/*
 * Callback contract that receives a PushMessageArrivedEvent for an arrived push message.
 */
package com.valmevio.pushapi.interfaces;

import com.valmevio.pushapi.events.PushMessageArrivedEvent;

public interface IPushMessageArrived {
    public void messageArrived(PushMessageArrivedEvent pushMessageArrivedEvent);
}

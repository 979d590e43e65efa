/*
 * Callback contract that receives a PushNotificationClickedEvent for a clicked push notification.
 */
package com.valmevio.pushapi.interfaces;

import com.valmevio.pushapi.events.PushNotificationClickedEvent;

public interface INotificationClick {
    public void notificationClick(PushNotificationClickedEvent notificationClickedEvent);
}

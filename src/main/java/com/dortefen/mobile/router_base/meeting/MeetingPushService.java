/*
 * IProvider service that shows a dialog for the given message.
 */
package com.dortefen.mobile.router_base.meeting;

import com.dortefen.mobile.middle.mis.base.route.IProvider;

public interface MeetingPushService extends IProvider {

    void showDialog(String message);
}

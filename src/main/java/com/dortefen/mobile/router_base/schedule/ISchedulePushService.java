/*
 * IProvider service that handles a schedule push message string, given a Context.
 */
package com.dortefen.mobile.router_base.schedule;

import android.content.Context;

import com.dortefen.mobile.middle.mis.base.route.IProvider;

public interface ISchedulePushService extends IProvider {

    void onSchedulePush(Context context, String message);
}

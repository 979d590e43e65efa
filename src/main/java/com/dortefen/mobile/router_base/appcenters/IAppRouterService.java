/*
 * IProvider service with one call that takes a Context, an app id and a version string.
 */
package com.dortefen.mobile.router_base.appcenters;

import android.content.Context;

import com.dortefen.mobile.middle.mis.base.route.IProvider;

public interface IAppRouterService extends IProvider {

    void clickNewApp(Context context, String appId, String version);
}

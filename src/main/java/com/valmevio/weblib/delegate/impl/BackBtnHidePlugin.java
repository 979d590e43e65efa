/*
 * Handles a routed request by reading the boolean "hide" from the request params, passing it
 * unchanged to the host activity's supportGoBack, and then reporting success with no data.
 */
package com.valmevio.weblib.delegate.impl;

import android.app.Activity;

import com.valmevio.weblib.ui.INavigationView;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://app/hideBackButton")
public class BackBtnHidePlugin extends AbsServiceProvider {
    @Override
    public void onCreate(Activity activity, HashMap<Object, Object> requestParam, IRequestCallBack request, DelegateCallBack delegate) {
        super.onCreate(activity, requestParam, request, delegate);
        // The cast is unchecked, so the host activity must implement INavigationView.
        INavigationView navigationView = (INavigationView) activity;
        // Params must be a JSON object that holds a boolean "hide"; other shapes throw here before
        // any callback is sent.
        boolean hide = requestProviderBean.params.getAsJsonObject().get("hide").getAsBoolean();
        navigationView.supportGoBack(hide);
        callbackSuccess(null);
    }
}

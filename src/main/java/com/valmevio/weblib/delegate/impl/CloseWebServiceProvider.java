/*
 * Finishes the calling activity only when it is a WebActivity and ignores any other activity; no
 * callback is sent on either path.
 */
package com.valmevio.weblib.delegate.impl;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmevio.weblib.ui.WebActivity;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://web/close")
public class CloseWebServiceProvider extends AbsServiceProvider {

    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> data, IRequestCallBack request, DelegateCallBack delegate) {

        // Any non-web activity is left open without an error, so the caller gets no signal that
        // nothing happened.
        if (activity instanceof WebActivity) {
            activity.finish();
        }
    }

}

/*
 * Runs the notification permission check when the configPermission route opens. It stores the
 * activity and callbacks in the inherited fields without calling super.onCreate.
 */
package com.valmevio.pushimpl.providers;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmevio.pushimpl.lib.responsityimpl.PushPermissionHandle;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://push/configPermission")
public class PushPermissionProvider extends AbsServiceProvider {

    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> extras, IRequestCallBack requestCallBack, DelegateCallBack delegateCallBack) {
        super.activity = activity;
        super.requestCallBack = requestCallBack;
        super.delegateCallBack = delegateCallBack;

        // Uses the channel ID flexibleemployment. The boolean result is dropped and no callback is
        // sent, so the caller learns nothing of the outcome.
        new PushPermissionHandle(activity, "flexibleemployment", "推送通知").checkNotificationPermission();
    }
}

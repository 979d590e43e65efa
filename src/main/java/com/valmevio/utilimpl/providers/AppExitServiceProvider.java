/*
 * Route handler that ends the whole process when the exit route is invoked.
 */
package com.valmevio.utilimpl.providers;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://app/exit")
public class AppExitServiceProvider extends AbsServiceProvider {

    private String mCallbackIdentifier;

    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        // System.exit stops the process at once, so no success or failure callback reaches the
        // caller and nothing after this line runs; none of the arguments are read.
        System.exit(0);
    }
}

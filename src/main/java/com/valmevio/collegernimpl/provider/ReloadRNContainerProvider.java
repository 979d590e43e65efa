package com.valmevio.collegernimpl.provider;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmevio.collegernimpl.kit.interfaces.IRNCollegeContainer;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://rn/loadRNContainer")
public class ReloadRNContainerProvider extends AbsServiceProvider {
    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> map, IRequestCallBack requestCallBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity, map, requestCallBack, delegateCallBack);
        // A null activity fails this instanceof check, so the engine call is skipped for it too.
        if (activity instanceof IRNCollegeContainer) {
            IRNCollegeContainer irnCollegeContainer = (IRNCollegeContainer) activity;
            irnCollegeContainer.loadEngine();
        }
    }
}

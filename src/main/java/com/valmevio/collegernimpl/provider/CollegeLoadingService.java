package com.valmevio.collegernimpl.provider;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valmevio.collegernimpl.kit.activities.CollegeActivity;
import com.valmevio.collegernimpl.kit.activities.RNActivity;
import com.valmevio.collegernimpl.kit.listener.ActivityDestroyListener;
import com.valmevio.collegernimpl.lib.model.LoadingBarBean;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

/**
 * Shows or hides the current RN fragment's loading indicator. It acts only when
 * requestProviderBean.platform equals "rn".
 */
@Route(path = "college://rn/Loading")
public class CollegeLoadingService extends AbsServiceProvider implements ActivityDestroyListener {

    /**
     * Built lazily once per instance. serializeNulls has no effect on parsing.
     */
    private Gson gson;

    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> map, IRequestCallBack requestCallBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity, map, requestCallBack, delegateCallBack);
        if (gson == null) {
            gson = new GsonBuilder().serializeNulls().create();
        }

        // Must follow super.onCreate, which supplies requestProviderBean. params is expected to be
        // JSON that matches LoadingBarBean.
        LoadingBarBean loadingBarBean = gson.fromJson(requestProviderBean.params,LoadingBarBean.class);

        // TextUtils.equals tolerates a null cmd, but requestProviderBean.platform is dereferenced
        // directly and must not be null.
        if (TextUtils.equals(loadingBarBean.cmd,"show") && requestProviderBean.platform.equals("rn")) {
            // Host activities of any other type are ignored without a callback.
            if (activity instanceof CollegeActivity || activity instanceof RNActivity) {
                ((CollegeActivity)activity).getCurrentRNFragment().showLoading();
            }
        }

        // Checked separately from "show". Since cmd can equal only one of the two strings, at most
        // one branch runs per request.
        if (TextUtils.equals(loadingBarBean.cmd,"hide") && requestProviderBean.platform.equals("rn")) {
            if (activity instanceof CollegeActivity || activity instanceof RNActivity) {
                ((CollegeActivity)activity).getCurrentRNFragment().dismissLoading();
            }
        }
    }

    /**
     * Runs the destroy hook before the base finish. That hook is empty, so nothing extra is
     * released.
     */
    @Override
    protected void finish() {
        onActivityDestroy();
        super.finish();
    }

    @Override
    public void onActivityDestroy() {
    }
}

package com.valmevio.collegernimpl.provider;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valmevio.collegernimpl.lib.interfaces.IRNInitParams;
import com.valmevio.collegernimpl.lib.reposityImp.CollegeRNInitParamsImpl;
import com.valmevio.collegernimpl.lib.utils.HashMapDeserializerDoubleAsIntFix;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://rn/getProtocol")
public class CollegeInitParamsProvider extends AbsServiceProvider {
    /**
     * Created on first use and kept for later calls on this instance.
     */
    private Gson gson;
    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> map, IRequestCallBack requestCallBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity, map, requestCallBack, delegateCallBack);

        // A new implementation is created on every call, so nothing about the params source is
        // cached between requests.
        IRNInitParams irnInitParams = new CollegeRNInitParamsImpl();
        String jumpProtocol = irnInitParams.obtainParams();

        if (jumpProtocol == null) {
            callbackFail(-1,"未获取到跳转协议");
            return;
        }

        if (gson == null) {
            // Without a registered adapter, Gson reads every JSON number inside an Object map as a
            // Double, so 3 would arrive as 3.0. The adapter is keyed to the same type token used
            // in fromJson below, so the two types must stay identical for it to apply.
            gson = new GsonBuilder()
                    .registerTypeAdapter(
                            new TypeToken<HashMap<String, Object>>(){}.getType()
                            ,new HashMapDeserializerDoubleAsIntFix())
                    .create();
        }

        // Malformed JSON makes fromJson throw JsonSyntaxException, so that case never reaches
        // callbackFail.
        HashMap<String, Object> result = gson.fromJson(jumpProtocol,new TypeToken<HashMap<String,Object>>(){}.getType());
        callbackSuccess(result);
    }
}
